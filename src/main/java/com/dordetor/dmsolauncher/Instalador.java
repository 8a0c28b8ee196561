package com.dordetor.dmsolauncher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Instala um APK pelo PackageInstaller; o resultado chega no InstallResultReceiver. */
final class Instalador {
    private Instalador() {}

    /** O usuário liberou "instalar apps desconhecidos" para este launcher? */
    static boolean podeInstalar(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    /** Tela do sistema onde se libera "instalar apps desconhecidos". */
    static Intent telaDePermissao(Context c) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + c.getPackageName()));
    }

    /** Abre uma sessão de instalação completa do pacote, grava o APK e confirma. */
    static void instalar(Context c, File apk, String pkg) throws Exception {
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkg);
        int id = pi.createSession(params);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                s.fsync(out);
            }
            // Mutável: o sistema preenche o status da instalação.
            Intent i = new Intent(InstallResultReceiver.ACAO).setClass(c, InstallResultReceiver.class);
            PendingIntent resultado = PendingIntent.getBroadcast(c, id, i, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            s.commit(resultado.getIntentSender());
        }
    }
}
