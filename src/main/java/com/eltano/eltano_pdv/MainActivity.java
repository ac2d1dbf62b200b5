/*
 * The app's start. Its screen is one TextView that shows the last update state it was sent. An
 * Intent carrying url, sha256 and tamanho (long) asks for an update: the request is checked, then
 * UpdateManager's executor downloads, verifies and installs it while busy is set. Coming back to
 * the app pins the screen again when an update released it.
 */
package com.eltano.eltano_pdv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import unnamed.UpdateChannel;
import unnamed.UpdateException;
import unnamed.UpdateManager;

public class MainActivity extends Activity implements UpdateChannel {
    private TextView tela;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tela = new TextView(this);
        setContentView(tela);
        UpdateManager.activityRef = new WeakReference(this);
        UpdateManager.eventChannel = this;
        atualizar(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        atualizar(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateManager.retryLockTask();
    }

    @Override
    public void send(String evento, Object dados, Object extra) {
        tela.setText(String.valueOf(dados));
    }

    private void atualizar(Intent intent) {
        final String url = intent.getStringExtra("url");
        if (url == null || !UpdateManager.busy.compareAndSet(false, true)) {
            return;
        }
        final String sha256 = intent.getStringExtra("sha256");
        final long tamanho = intent.getLongExtra("tamanho", 0);
        String nome = Uri.parse(url).getLastPathSegment();
        if (nome == null || !UpdateManager.apkNamePattern.matches(nome)
                || sha256 == null || !UpdateManager.sha256Pattern.matches(sha256) || tamanho <= 0) {
            UpdateManager.sendError(
                    "PEDIDO", "O pedido de atualização não é válido (arquivo, hash ou tamanho).");
            return;
        }
        final File apk = new File(getCacheDir(), nome);
        final Context context = getApplicationContext();
        UpdateManager.executor.submit(() -> {
            try {
                UpdateManager.download(url, sha256, tamanho, apk);
                UpdateManager.verifyPackage(context, apk);
                UpdateManager.installApk(context, apk);
            } catch (UpdateException ex) {
                UpdateManager.sendError(ex.codigo, ex.getMessage());
            } catch (Exception ex) {
                UpdateManager.sendError("FALHA", "A atualização não foi concluída. Tente de novo.");
            }
        });
    }
}
