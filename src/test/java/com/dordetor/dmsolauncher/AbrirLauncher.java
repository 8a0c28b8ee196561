package com.dordetor.dmsolauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorDeAtualizacoes;

/**
 * Início do launcher sob o Robolectric (no lugar do aparelho), contra o stand-in do host de
 * atualizações servindo stubs/updates ou a pasta de -Datualizacoes=PASTA; mostra a tela.
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirLauncher {
    @Test public void abrir() throws Exception {
        File pasta = new File(System.getProperty("atualizacoes", "stubs/updates"));
        try (ServidorDeAtualizacoes servidor = new ServidorDeAtualizacoes(pasta, MainActivity.BASE)) {
            Activity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView status = tela.findViewById(R.id.status);
            long fim = System.currentTimeMillis() + 30000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } while (status.getText().toString().startsWith("Verificando") && System.currentTimeMillis() < fim);
            boolean teste = tela.findViewById(R.id.chaveTeste).isSelected();
            System.out.println("\n==== DMSO Launcher (" + pasta + ") ====");
            System.out.println("Canal:    " + (teste ? "TESTE" : "OFICIAL"));
            System.out.println("Status:   " + status.getText());
            System.out.println("Versoes:  " + texto(tela, R.id.versoes));
            System.out.println("Notas:    " + texto(tela, R.id.notas).replace("\n", "\n          "));
            System.out.println("Botao:    [" + texto(tela, R.id.botao) + "]");
            System.out.println("Reparar:  " + (tela.findViewById(R.id.reparar).getVisibility() == View.VISIBLE ? "sim" : "nao"));
            System.out.println("====\n");
        }
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
