/*
 * Handles the package installer's result broadcast for an in-app update and turns it into work
 * posted to UpdateManager.mainHandler, so the follow-up runs on the main thread. A broadcast with
 * another action, without the session extra, or for a session other than UpdateManager.sessionId
 * is ignored. A pending-action status forwards the installer's confirmation intent, success does
 * nothing here, and every other status becomes a short code plus a user message.
 */
package com.eltano.eltano_pdv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import unnamed.Equality;
import unnamed.EventRunnable;
import unnamed.IntentApi33;
import unnamed.ParamPair;
import unnamed.StatusRunnable;
import unnamed.TextFormat;
import unnamed.UpdateManager;

/** Recebe o resultado do instalador de pacotes e o repassa à thread principal. */
public final class AtualizacaoReceptor extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Equality.areEqual(intent.getAction(), "com.eltano.pdv.ATUALIZACAO_RESULTADO")) {
            return;
        }
        // -1 stands for a missing session extra; such broadcasts skip the whole block and are
        // dropped.
        int sessao = intent.getIntExtra("eltano_sessao", -1);
        if (sessao != -1) {
            if (sessao != UpdateManager.sessionId) {
                return;
            }
            // Defaults to STATUS_FAILURE when the status extra is absent, so it ends in the default
            // FALHA branch.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // The INTENT extra holds the confirmation screen the user must see; on API 33 and
            // later it is read through IntentApi33.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmacao = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? IntentApi33.getIntentExtra(intent) : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                UpdateManager.mainHandler.post(new EventRunnable(1, confirmacao));
                return;
            }
            if (status == PackageInstaller.STATUS_SUCCESS) {
                return;
            }
            String mensagem = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.w("CaixaApp", "atualização: instalador devolveu " + status + " " + (mensagem == null ? "" : mensagem));
            ParamPair aviso;
            // Blocked, aborted and storage failures have their own messages, and invalid,
            // conflict and incompatible share one; any other code, STATUS_FAILURE too, gets the
            // generic text with the code in it.
            switch (status) {
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    aviso = new ParamPair("BLOQUEADA", "O Android bloqueou a instalação neste equipamento. Baixe a versão nova pela página de download.");
                    break;
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                    aviso = new ParamPair("CANCELADA", "A instalação foi cancelada.");
                    break;
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    aviso = new ParamPair("RECUSADA", TextFormat.format(status, "O Android recusou a versão nova neste equipamento (código ", ")."));
                    break;
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    aviso = new ParamPair("ESPACO", "Falta espaço no equipamento para instalar a atualização.");
                    break;
                default:
                    aviso = new ParamPair("FALHA", TextFormat.format(status, "O Android não concluiu a instalação (código ", "). Tente de novo."));
                    break;
            }
            UpdateManager.mainHandler.post(new StatusRunnable((String) aviso.first, 2, (String) aviso.second));
        }
    }
}
