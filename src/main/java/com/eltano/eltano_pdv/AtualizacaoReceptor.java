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
        int intExtra = intent.getIntExtra("eltano_sessao", -1);
        if (intExtra != -1) {
            if (intExtra != UpdateManager.sessionId) {
                return;
            }
            // Defaults to 1 when the status extra is absent, which is
            // PackageInstaller.STATUS_FAILURE, so it ends in the default FALHA branch.
            int intExtra2 = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
            // -1 is PackageInstaller.STATUS_PENDING_USER_ACTION, and the INTENT extra holds the
            // confirmation screen the user must see; on API 33 and later it is read through
            // IntentApi33.
            if (intExtra2 == -1) {
                Intent intent2 = (Intent) (Build.VERSION.SDK_INT >= 33 ? IntentApi33.getIntentExtra(intent) : intent.getParcelableExtra("android.intent.extra.INTENT"));
                UpdateManager.mainHandler.post(new EventRunnable(1, intent2));
                return;
            }
            if (intExtra2 == 0) {
                return;
            }
            String stringExtra = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
            Log.w("CaixaApp", "atualização: instalador devolveu " + intExtra2 + " " + (stringExtra == null ? "" : stringExtra));
            ParamPair aviso;
            // Maps PackageInstaller failure codes: 2 blocked, 3 aborted, 6 storage, and 4, 5 and 7
            // (invalid, conflict, incompatible) share one message; any other code, including 1,
            // gets the generic text with the code in it.
            switch (intExtra2) {
                case 2:
                    aviso = new ParamPair("BLOQUEADA", "O Android bloqueou a instalação neste equipamento. Baixe a versão nova pela página de download.");
                    break;
                case 3:
                    aviso = new ParamPair("CANCELADA", "A instalação foi cancelada.");
                    break;
                case 4:
                case 5:
                case 7:
                    aviso = new ParamPair("RECUSADA", TextFormat.format(intExtra2, "O Android recusou a versão nova neste equipamento (código ", ")."));
                    break;
                case 6:
                    aviso = new ParamPair("ESPACO", "Falta espaço no equipamento para instalar a atualização.");
                    break;
                default:
                    aviso = new ParamPair("FALHA", TextFormat.format(intExtra2, "O Android não concluiu a instalação (código ", "). Tente de novo."));
                    break;
            }
            UpdateManager.mainHandler.post(new StatusRunnable((String) aviso.first, 2, (String) aviso.second));
        }
    }
}
