package com.eltano.eltano_pdv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import unnamed.UpdateManager;

/**
 * The app's start, with Robolectric playing Android: launches MainActivity with the update that
 * -Durl, -Dsha256 and -Dtamanho ask for (no extras when -Durl is absent), lets the update's work
 * and the main looper run; with -Dstatus, the installer then answers the committed session with
 * that status (-1 asks the user to confirm). Prints each text the screen showed, the committed
 * installer sessions and the screen the app opened.
 * mvn -q test -Dtest=Iniciar -Durl=https://... -Dsha256=... -Dtamanho=... [-Dstatus=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test
    public void inicia() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MainActivity.class);
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"))
                    .putExtra("sha256", System.getProperty("sha256"))
                    .putExtra("tamanho", Long.parseLong(System.getProperty("tamanho", "0")));
        }
        List<String> telas = new ArrayList<>();
        MainActivity activity = abre(intent, telas).get();
        List<PackageInstaller.SessionInfo> sessoes = sessoesConfirmadas();
        String status = System.getProperty("status");
        if (status != null && !sessoes.isEmpty()) {
            Intent resposta = new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, Integer.parseInt(status))
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            respostaDoInstalador(sessoes.get(sessoes.size() - 1)).sendIntent(context, 0, resposta, null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (telas.isEmpty()) {
            System.out.println("tela vazia");
        }
        for (String tela : telas) {
            System.out.println("tela: " + tela);
        }
        for (PackageInstaller.SessionInfo sessao : sessoes) {
            System.out.println("sessão do instalador confirmada: " + sessao.getSessionId()
                    + ", pacote " + sessao.getAppPackageName());
        }
        Intent aberta = shadowOf(activity).getNextStartedActivity();
        if (aberta != null) {
            System.out.println("o app abriu: " + aberta);
        }
    }

    /**
     * Launches MainActivity as the app starts, adding to telas every text its screen shows, and
     * returns once the update's work and the main looper have run.
     */
    static ActivityController<MainActivity> abre(Intent intent, List<String> telas) throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ((TextView) content.getChildAt(0)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                telas.add(s.toString());
            }
        });
        controller.start().resume().visible();
        UpdateManager.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Where the installer answers a session: the IntentSender its commit was given. */
    static IntentSender respostaDoInstalador(PackageInstaller.SessionInfo sessao) throws Exception {
        PackageInstaller installer =
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        return ReflectionHelpers.getField(
                Shadow.extract(installer.openSession(sessao.getSessionId())), "statusReceiver");
    }

    /** The installer sessions whose commit was asked for. */
    static List<PackageInstaller.SessionInfo> sessoesConfirmadas() throws Exception {
        PackageInstaller installer =
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> confirmadas = new ArrayList<>();
        for (PackageInstaller.SessionInfo sessao : installer.getAllSessions()) {
            if (respostaDoInstalador(sessao) != null) {
                confirmadas.add(sessao);
            }
        }
        return confirmadas;
    }
}
