package com.dordetor.dmsolauncher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

import servidor.ServidorDeAtualizacoes;

/** Um teste por tarefa do launcher, pela MainActivity, contra o stand-in do host de atualizações. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SessaoDoSistema.class)
public class MainActivityTest {
    private static final byte[] APK = "APK de teste: o Robolectric nao le o conteudo".getBytes(UTF_8);
    private static final String OFICIAL = MainActivity.PACOTE_JOGO_OFICIAL;

    @Rule public TemporaryFolder host = new TemporaryFolder();
    private ServidorDeAtualizacoes servidor;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> tela;

    @Before public void iniciar() throws IOException {
        servidor = new ServidorDeAtualizacoes(host.getRoot(), MainActivity.BASE);
        BaixaService.rodando = false;
        InstallResultReceiver.instalou = false;
        InstallResultReceiver.ultimoErro = null;
        SessaoDoSistema.resposta = null;
    }

    @After public void parar() {
        servidor.close();
    }

    // ---------- ajudantes ----------

    private static String sha(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Publica jogo.apk e o manifesto do canal com os campos do jogo e os extras; no org.json do
     * Android, um campo repetido nos extras vale no lugar do primeiro.
     */
    private void publicar(String manifesto, String versao, int code, String extras) throws Exception {
        Files.write(new File(host.getRoot(), "jogo.apk").toPath(), APK);
        Files.write(new File(host.getRoot(), manifesto).toPath(), ("{\"version\":\"" + versao
                + "\",\"versionCode\":" + code + ",\"apkUrl\":\"jogo.apk\",\"sha256\":\"" + sha(APK)
                + "\",\"size\":" + APK.length + extras + "}").getBytes(UTF_8));
    }

    private void publicar(String versao, int code, String extras) throws Exception {
        publicar("latest-android.json", versao, code, extras);
    }

    private void esperar(BooleanSupplier ok) throws InterruptedException {
        long fim = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < fim);
        fail("a tela nao mudou a tempo: " + texto(R.id.status));
    }

    private MainActivity a() { return tela.get(); }

    private String texto(int id) { return ((TextView) a().findViewById(id)).getText().toString(); }

    private void esperarChecagem() throws InterruptedException {
        esperar(() -> !texto(R.id.status).startsWith("Verificando"));
    }

    private void abrir() throws InterruptedException {
        tela = Robolectric.buildActivity(MainActivity.class).setup();
        esperarChecagem();
    }

    /** Volta para a tela: onResume checa de novo. */
    private void voltar() throws InterruptedException {
        tela.pause().resume();
        esperarChecagem();
    }

    private void clicar(int id) { a().findViewById(id).performClick(); }

    private void instalarNoAparelho(String pkg, String versao, long code, ActivityInfo... atividades) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg; pi.versionName = versao; pi.setLongVersionCode(code);
        pi.activities = atividades.length > 0 ? atividades : null;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private void permitirInstalar() { shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); }

    /** A parte do aparelho: roda o serviço que a tela pediu. */
    private ServiceController<BaixaService> rodarDownload() {
        Intent pedido = shadowOf(app).getNextStartedService();
        assertNotNull("nenhum download pedido", pedido);
        shadowOf(app).clearBroadcastIntents();
        return Robolectric.buildService(BaixaService.class, pedido).create().startCommand(0, 1);
    }

    private Intent concluido() {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (BaixaService.ACAO_CONCLUIDO.equals(i.getAction())) return i;
        return null;
    }

    /** Espera o CONCLUIDO do serviço e devolve o erro (null quando baixou e conferiu). */
    private String esperarDownload() throws InterruptedException {
        esperar(() -> concluido() != null);
        return concluido().getStringExtra("erro");
    }

    /** A parte do sistema: a sessão confirmada fica à espera da resposta que o teste dá. */
    @Implements(PackageInstaller.Session.class)
    public static class SessaoDoSistema extends ShadowPackageInstaller.ShadowSession {
        static IntentSender resposta;
        @Implementation protected void commit(IntentSender s) { resposta = s; }
    }

    private void esperarSessao() throws InterruptedException {
        esperar(() -> SessaoDoSistema.resposta != null);
    }

    private void responder(Intent resultado) throws Exception {
        SessaoDoSistema.resposta.sendIntent(app, 0, resultado, null, null);
    }

    private Intent status(int status) { return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status); }

    private String pacoteDaSessao() {
        List<PackageInstaller.SessionInfo> s = app.getPackageManager().getPackageInstaller().getAllSessions();
        return s.get(s.size() - 1).getAppPackageName();
    }

    private SharedPreferences prefs() { return app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE); }

    private File noDisco(String nome) { return new File(app.getExternalFilesDir(null), nome); }

    // ---------- 1. checar atualizações ----------

    @Test public void checagemEscolheOBotaoPelaVersaoInstalada() throws Exception {
        publicar("1.4.0", 57, ",\"serverVersion\":\"2.0\",\"notes\":[\"Novo mapa\",\"Correcoes\"]");
        abrir();
        assertEquals("INSTALAR", texto(R.id.botao));
        assertEquals("Jogo: nao instalado   ·   Disponivel: v1.4.0   ·   Servidor: v2.0   ·   Launcher: v1.0.0",
                texto(R.id.versoes));
        assertEquals("• Novo mapa\n• Correcoes", texto(R.id.notas));

        instalarNoAparelho(OFICIAL, "1.3.9", 60);
        voltar();
        assertEquals("ATUALIZAR", texto(R.id.botao));

        instalarNoAparelho(OFICIAL, "1.4.0", 55);
        voltar();
        assertEquals("Nova build da v1.4.0 (build 57, 0 MB)", texto(R.id.status));
        assertEquals("ATUALIZAR", texto(R.id.botao));

        publicar("1.4.0", 55, "");
        voltar();
        assertEquals("Voce esta com a versao mais recente.", texto(R.id.status));
        assertEquals("JOGAR", texto(R.id.botao));
        assertEquals(View.GONE, a().findViewById(R.id.notas).getVisibility());
    }

    @Test public void checagemMostraOsErrosETentaDeNovo() throws Exception {
        abrir();
        assertEquals("Canal OFICIAL sem manifesto publicado (HTTP 404 no manifesto)", texto(R.id.status));
        assertEquals("TENTAR DE NOVO", texto(R.id.botao));

        servidor.close(); // host fora do ar
        clicar(R.id.botao);
        esperarChecagem();
        assertTrue(texto(R.id.status), texto(R.id.status).startsWith("Sem conexao: "));
        assertEquals("TENTAR DE NOVO", texto(R.id.botao));

        instalarNoAparelho(OFICIAL, "1.0.0", 1);
        clicar(R.id.botao);
        esperarChecagem();
        assertTrue(texto(R.id.status).endsWith("da pra jogar a versao instalada."));
        assertEquals("JOGAR", texto(R.id.botao));
    }

    // ---------- 2. tema ----------

    @Test public void temaDoManifestoTrocaArteECores() throws Exception {
        publicar("1.0.0", 1, ",\"theme\":\"plutomon\"");
        abrir();
        ImageView fundo = a().findViewById(R.id.fundo);
        assertEquals(R.drawable.fundo_plutomon, shadowOf(fundo.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.painel_plutomon,
                shadowOf(a().findViewById(R.id.painel).getBackground()).getCreatedFromResId());
        assertEquals(a().getColor(R.color.pluTexto), ((TextView) a().findViewById(R.id.botao)).getCurrentTextColor());
    }

    // ---------- 3. canal ----------

    @Test public void canalTesteFicaSalvoEUsaOManifestoEOPacoteDeTeste() throws Exception {
        publicar("1.0.0", 1, "");
        publicar("latest-android-test.json", "2.0.0-teste", 9, "");
        instalarNoAparelho(MainActivity.PACOTE_JOGO_TESTE, "1.9.0", 8);
        abrir();
        assertEquals(View.GONE, a().findViewById(R.id.faixaTeste).getVisibility());

        clicar(R.id.chaveTeste);
        esperarChecagem();
        assertTrue(prefs().getBoolean(MainActivity.PREF_CANAL, false));
        assertEquals(View.VISIBLE, a().findViewById(R.id.faixaTeste).getVisibility());
        assertTrue(texto(R.id.versoes), texto(R.id.versoes).startsWith("Jogo: v1.9.0   ·   Disponivel: v2.0.0-teste"));

        // Troca e volta: o manifesto OFICIAL que chega depois da volta não vale no canal TESTE.
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        clicar(R.id.chaveOficial);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!antes.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
        clicar(R.id.chaveTeste);
        // Uma tarefa por vez, para a resposta OFICIAL (já na fila) rodar antes da do TESTE.
        long fim = System.currentTimeMillis() + 20000;
        while (texto(R.id.status).startsWith("Verificando") && System.currentTimeMillis() < fim) {
            if (principal.isIdle()) Thread.sleep(10); else principal.runOneTask();
        }
        assertTrue(texto(R.id.versoes), texto(R.id.versoes).startsWith("Jogo: v1.9.0   ·   Disponivel: v2.0.0-teste"));

        // Ocupado com um download, a chave não troca de canal.
        permitirInstalar();
        clicar(R.id.botao);
        clicar(R.id.chaveOficial);
        assertTrue(prefs().getBoolean(MainActivity.PREF_CANAL, false));
        assertEquals(View.VISIBLE, a().findViewById(R.id.faixaTeste).getVisibility());
    }

    // ---------- 4. tela acesa ----------

    @Test public void caixaDeTelaAcesaEhSalvaEMudaAFlag() throws Exception {
        prefs().edit().putBoolean(MainActivity.PREF_TELA_ACESA, true).commit();
        publicar("1.0.0", 1, "");
        abrir();
        int flags = a().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        clicar(R.id.telaAcesa);
        flags = a().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(prefs().getBoolean(MainActivity.PREF_TELA_ACESA, true));
    }

    // ---------- 5. instalar ou atualizar ----------

    @Test public void instalarPedePermissaoBaixaConfereEInstala() throws Exception {
        publicar("1.4.0", 57, "");
        abrir();
        clicar(R.id.botao);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a()).getNextStartedActivity().getAction());

        permitirInstalar();
        clicar(R.id.botao);
        rodarDownload();
        assertNull(esperarDownload());
        esperarSessao();
        assertEquals("Verificado. Abrindo o instalador...", texto(R.id.status));
        assertEquals(APK.length, BaixaService.ultimoRecebido);
        assertTrue(noDisco("DigitalMonsterSurvivor.apk").exists());
        assertEquals(OFICIAL, pacoteDaSessao());

        // O sistema pede a confirmação do usuário e depois instala.
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        responder(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmar));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirmar.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        instalarNoAparelho(OFICIAL, "1.4.0", 57);
        responder(status(PackageInstaller.STATUS_SUCCESS));
        esperarChecagem();
        assertEquals("prod", prefs().getString(MainActivity.PREF_CANAL_INSTALADO, ""));
        assertEquals(57, prefs().getLong(MainActivity.PREF_CODE_INSTALADO, 0));
        assertEquals("Voce esta com a versao mais recente.", texto(R.id.status));
    }

    @Test public void downloadQueFalhaNaoInstalaELiberaOBotao() throws Exception {
        permitirInstalar();
        publicar("1.0.0", 1, ",\"size\":" + (Long.MAX_VALUE / 4));
        abrir();
        clicar(R.id.botao);
        assertTrue(texto(R.id.status).startsWith("Espaco insuficiente"));
        assertNull(shadowOf(app).getNextStartedService());

        // SHA-256 errado: o arquivo baixado é apagado.
        publicar("1.0.0", 1, ",\"sha256\":\"" + sha("outro".getBytes(UTF_8)) + "\"");
        voltar();
        clicar(R.id.botao);
        rodarDownload();
        assertEquals("SHA-256 nao confere", esperarDownload());
        esperarChecagem();
        assertFalse(noDisco("DigitalMonsterSurvivor.apk").exists());
        assertTrue(a().findViewById(R.id.botao).isEnabled());

        // Erro HTTP.
        new File(host.getRoot(), "jogo.apk").delete();
        clicar(R.id.botao);
        rodarDownload();
        assertEquals("HTTP 404", esperarDownload());
        esperarChecagem();
        assertNull(SessaoDoSistema.resposta);
    }

    @Test public void downloadRetomaOPedacoJaBaixado() throws Exception {
        permitirInstalar();
        // O .part guarda o começo de uma tentativa anterior; o host manda só o resto (206).
        byte[] inicio = "ANTIGO".getBytes(UTF_8);
        Files.write(noDisco("DigitalMonsterSurvivor.apk.part").toPath(), inicio);
        byte[] junto = APK.clone();
        System.arraycopy(inicio, 0, junto, 0, inicio.length);
        publicar("1.0.0", 1, ",\"sha256\":\"" + sha(junto) + "\"");
        abrir();
        clicar(R.id.botao);
        rodarDownload();
        assertNull(esperarDownload());
        assertArrayEquals(junto, Files.readAllBytes(noDisco("DigitalMonsterSurvivor.apk").toPath()));
    }

    @Test public void cancelarPelaNotificacaoNaoInstala() throws Exception {
        permitirInstalar();
        // Um host que aceita a conexão e nunca responde: o download fica parado.
        try (ServerSocket parado = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            publicar("1.0.0", 1, ",\"apkUrl\":\"http://127.0.0.1:" + parado.getLocalPort() + "/jogo.apk\"");
            abrir();
            clicar(R.id.botao);
            ServiceController<BaixaService> servico = rodarDownload();

            // Reabrir a tela durante o download mostra o progresso.
            ActivityController<MainActivity> primeira = tela;
            tela = Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("Baixando...", texto(R.id.status));
            assertEquals(View.VISIBLE, a().findViewById(R.id.barra).getVisibility());
            assertEquals("0 MB / 0 MB   0 MB/s", texto(R.id.progresso));
            assertFalse(a().findViewById(R.id.botao).isEnabled());
            primeira.pause().stop().destroy();

            shadowOf(servico.get()).getLastForegroundNotification().actions[0].actionIntent.send();
            servico.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertEquals("cancelado", esperarDownload());
            esperarChecagem();
            assertEquals("Pronto para instalar (0 MB)", texto(R.id.status));
            assertTrue(a().findViewById(R.id.botao).isEnabled());
            assertNull(SessaoDoSistema.resposta);
        }
    }

    // ---------- 6. APK já no disco ----------

    @Test public void apkNoDiscoInstalaSemBaixarEOCorrompidoBaixaDeNovo() throws Exception {
        permitirInstalar();
        publicar("1.0.0", 1, "");
        Files.write(noDisco("DigitalMonsterSurvivor.apk").toPath(), APK);
        abrir();
        assertEquals("BAIXADO (0 MB) — pronto para instalar.", texto(R.id.status));
        assertTrue(texto(R.id.versoes).endsWith("APK baixado"));
        clicar(R.id.botao);
        esperarSessao();
        assertNull(shadowOf(app).getNextStartedService());

        // A instalação falhou, e o host publicou outro APK do mesmo tamanho: o do disco não confere.
        responder(status(PackageInstaller.STATUS_FAILURE));
        esperarChecagem();
        byte[] novo = APK.clone();
        novo[0] ^= 1;
        publicar("1.0.1", 2, ",\"sha256\":\"" + sha(novo) + "\"");
        voltar();
        clicar(R.id.botao);
        esperar(() -> texto(R.id.status).equals("Baixando..."));
        assertFalse(noDisco("DigitalMonsterSurvivor.apk").exists());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    // ---------- 7. atualizar o próprio launcher ----------

    @Test public void launcherNovoEhBaixadoEInstaladoNoProprioPacote() throws Exception {
        permitirInstalar();
        byte[] launcher = "APK do launcher".getBytes(UTF_8);
        Files.write(new File(host.getRoot(), "launcher.apk").toPath(), launcher);
        String campos = ",\"launcherVersion\":\"1.1.0\",\"launcherApkUrl\":\"launcher.apk\",\"launcherSha256\":\""
                + sha(launcher) + "\",\"launcherSize\":" + launcher.length;
        publicar("1.0.0", 1, campos);
        abrir();
        assertEquals("Launcher v1.1.0 disponivel (0 MB)", texto(R.id.status));
        assertEquals("ATUALIZAR LAUNCHER", texto(R.id.botao));

        publicar("1.0.0", 1, campos + ",\"minLauncherVersion\":\"1.1.0\"");
        voltar();
        assertEquals("Este launcher esta desatualizado. Atualize para continuar.", texto(R.id.status));
        clicar(R.id.botao);
        rodarDownload();
        assertNull(esperarDownload());
        esperarSessao();
        assertEquals("Verificado. O launcher vai fechar para atualizar.", texto(R.id.status));
        assertArrayEquals(launcher, Files.readAllBytes(noDisco("DMSOLauncher.apk").toPath()));
        assertEquals(app.getPackageName(), pacoteDaSessao());
    }

    // ---------- 8. jogar ----------

    @Test public void jogarAbreOJogoDoCanal() throws Exception {
        publicar("1.0.0", 1, "");
        publicar("latest-android-test.json", "1.0.0", 1, "");
        instalarNoAparelho(OFICIAL, "1.0.0", 1);
        abrir();
        clicar(R.id.botao);
        assertEquals("Nao consegui abrir o jogo.", texto(R.id.status));

        ComponentName principal = new ComponentName(OFICIAL, OFICIAL + ".Principal");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(principal);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(principal, f);
        clicar(R.id.botao);
        assertEquals(principal, shadowOf(a()).getNextStartedActivity().getComponent());

        // No canal TESTE: sem atividade de entrada, abre a primeira exportada, com a porta de teste.
        ActivityInfo exportada = new ActivityInfo();
        exportada.name = "Jogo"; exportada.exported = true;
        exportada.packageName = MainActivity.PACOTE_JOGO_TESTE;
        instalarNoAparelho(MainActivity.PACOTE_JOGO_TESTE, "1.0.0", 1, exportada);
        clicar(R.id.chaveTeste);
        esperarChecagem();
        clicar(R.id.botao);
        Intent jogo = shadowOf(a()).getNextStartedActivity();
        assertEquals(new ComponentName(MainActivity.PACOTE_JOGO_TESTE, "Jogo"), jogo.getComponent());
        assertEquals(MainActivity.PORTA_TESTE, jogo.getStringExtra("dmso_port"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, jogo.getFlags());
    }

    // ---------- 9. reparar ----------

    @Test public void repararApagaOArquivoEBaixaDeNovo() throws Exception {
        permitirInstalar();
        publicar("1.0.0", 1, "");
        instalarNoAparelho(OFICIAL, "1.0.0", 1);
        Files.write(noDisco("DigitalMonsterSurvivor.apk").toPath(), "velho".getBytes(UTF_8));
        Files.write(noDisco("DigitalMonsterSurvivor.apk.part").toPath(), "parcial".getBytes(UTF_8));
        abrir();
        assertEquals(View.VISIBLE, a().findViewById(R.id.reparar).getVisibility());
        clicar(R.id.reparar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noDisco("DigitalMonsterSurvivor.apk").exists());
        assertFalse(noDisco("DigitalMonsterSurvivor.apk.part").exists());
        assertEquals(View.GONE, a().findViewById(R.id.reparar).getVisibility());

        rodarDownload();
        assertNull(esperarDownload());
        esperarSessao();
        assertArrayEquals(APK, Files.readAllBytes(noDisco("DigitalMonsterSurvivor.apk").toPath()));
    }

    // ---------- 10. resultados da instalação ----------

    /** Com o APK íntegro no disco, o botão abre a instalação sem baixar. */
    private void instalarApkDoDisco() throws Exception {
        permitirInstalar();
        publicar("1.0.0", 1, "");
        Files.write(noDisco("DigitalMonsterSurvivor.apk").toPath(), APK);
        abrir();
        clicar(R.id.botao);
    }

    @Test public void instalacaoRecusadaOuSemTelaLiberaOBotao() throws Exception {
        instalarApkDoDisco();
        esperarSessao();
        assertFalse(a().findViewById(R.id.botao).isEnabled());

        // O sistema nunca abriu a tela de instalação: o vigia libera o botão em 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertEquals("O sistema nao abriu a tela de instalacao. Toque para tentar de novo.", texto(R.id.status));
        assertTrue(a().findViewById(R.id.botao).isEnabled());

        // Instalação recusada: libera o botão e checa de novo, sem gravar o canal.
        SessaoDoSistema.resposta = null;
        clicar(R.id.botao);
        esperarSessao();
        responder(status(PackageInstaller.STATUS_FAILURE_ABORTED));
        esperarChecagem();
        assertNull(InstallResultReceiver.ultimoErro);
        assertTrue(a().findViewById(R.id.botao).isEnabled());
        assertEquals("", prefs().getString(MainActivity.PREF_CANAL_INSTALADO, ""));
    }

    /** O sistema recusa a sessão quando o app está no cartão de memória. */
    @Implements(PackageInstaller.class)
    public static class InstaladorNoCartao extends ShadowPackageInstaller {
        @Implementation protected int createSession(PackageInstaller.SessionParams p) throws IOException {
            throw new IOException("Cannot automatically move " + OFICIAL + " from SD to internal");
        }
    }

    @Config(shadows = InstaladorNoCartao.class)
    @Test public void appNoCartaoMostraAReceita() throws Exception {
        instalarApkDoDisco();
        esperar(() -> texto(R.id.status).contains("cartao de memoria"));
        assertTrue(texto(R.id.status).contains("Configuracoes > Apps > Digital Monster Survivor"));
        assertTrue(a().findViewById(R.id.botao).isEnabled());
    }

    // ---------- regras do manifesto ----------

    @Test public void versoesSaoComparadasPorNumero() {
        assertTrue(Manifesto.compara("1.10.0", "1.9.9") > 0);
        assertEquals(0, Manifesto.compara("1.2", "1.2.0"));
        assertTrue(Manifesto.compara("1.2-beta", "1.1") < 0);
    }
}
