/*
 * Checks how AtualizacaoReceptor reacts to the installer's result broadcasts while an update is
 * running. Each test starts MainActivity, which registers itself with UpdateManager, then sets
 * session 7 and marks busy. Each broadcast is delivered, the main looper is drained so the
 * runnables posted to mainHandler run, and the TextView's text is read back.
 */
package com.eltano.eltano_pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.UpdateManager;

/** The installer's result broadcasts, as the installer sends them for the committed session. */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoReceptorTest {
    private static final String ACAO = "com.eltano.pdv.ATUALIZACAO_RESULTADO";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent confirmacao = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void instalando() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Only results that carry this id are acted on, as the session-8 case shows.
        UpdateManager.sessionId = 7;
        UpdateManager.busy.set(true);
        UpdateManager.lockRetryPending = false;
    }

    private Intent resultado(int sessao, int status) {
        return new Intent(app, AtualizacaoReceptor.class).setAction(ACAO)
                .putExtra("eltano_sessao", sessao).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    private String envia(Intent intent) {
        app.sendBroadcast(intent);
        // The receptor's work reaches the screen through mainHandler, so the text is current only
        // after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // MainActivity's only view is its TextView, the first child of the content frame.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void acaoDoUsuarioAbreAConfirmacaoDoInstalador() {
        // A pending user action opens the Intent carried in EXTRA_INTENT from the activity.
        envia(resultado(7, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmacao));
        assertEquals(confirmacao.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void falhasMostramCodigoEMensagemELiberamNovaAtualizacao() {
        // Statuses 2, 3, 4 and 6 each get their own code; 99 falls to FALHA, with the number in
        // the text.
        int[] status = {2, 3, 4, 6, 99};
        String[] telas = {
                "codigo=BLOQUEADA, mensagem=O Android bloqueou a instalação neste equipamento. Baixe a versão nova pela página de download.}",
                "codigo=CANCELADA, mensagem=A instalação foi cancelada.}",
                "codigo=RECUSADA, mensagem=O Android recusou a versão nova neste equipamento (código 4).}",
                "codigo=ESPACO, mensagem=Falta espaço no equipamento para instalar a atualização.}",
                "codigo=FALHA, mensagem=O Android não concluiu a instalação (código 99). Tente de novo.}"};
        for (int i = 0; i < status.length; i++) {
            // Each failure frees busy, so it is set again before the next status.
            UpdateManager.busy.set(true);
            String tela = envia(resultado(7, status[i]));
            // The screen shows the state map's text, so a match ends with the message and the
            // map's closing brace.
            assertTrue(tela, tela.endsWith(telas[i]));
            assertFalse(UpdateManager.busy.get());
        }
    }

    @Test
    public void sucessoEOutrosAvisosNaoMudamNada() {
        // Success, another action, session 8 and a missing session id all leave the screen empty
        // and busy still set.
        envia(resultado(7, PackageInstaller.STATUS_SUCCESS));
        envia(resultado(7, 3).setAction("outra.acao"));
        envia(resultado(8, 3));
        Intent semSessao = resultado(7, 3);
        semSessao.removeExtra("eltano_sessao");
        assertEquals("", envia(semSessao));
        assertTrue(UpdateManager.busy.get());
    }

    @Test
    public void quiosqueSoltaATelaParaConfirmarEFixaDeNovoNaVolta() {
        // With package installs not allowed and the task locked, the receptor drops lock task
        // before opening the confirmation, and onResume locks the task again.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        activity.startLockTask();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        envia(resultado(7, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmacao));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertEquals(confirmacao.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
    }
}
