package com.dordetor.dmsolauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Resultado da sessão aberta pelo Instalador; a MainActivity lê as flags ao atualizar a tela. */
public class InstallResultReceiver extends BroadcastReceiver {
    static final String ACAO = "com.dordetor.dmsolauncher.INSTALL_RESULT";
    static volatile boolean instalou = false;
    static volatile String ultimoErro = null;

    @SuppressWarnings("deprecation")
    @Override public void onReceive(Context c, Intent i) {
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // O sistema pede a confirmação do usuário: abre a tela dele.
            Intent confirmar = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmar != null) c.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) instalou = true;
        else ultimoErro = "A instalacao nao foi concluida: " + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        c.sendBroadcast(new Intent(MainActivity.ACAO_ATUALIZA_TELA).setPackage(c.getPackageName()));
    }
}
