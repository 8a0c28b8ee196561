package com.dordetor.dmsolauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * Launcher DMSO: checa o manifesto, mostra a versão e baixa/instala o jogo.
 */
public class MainActivity extends Activity {

    static final String ACAO_ATUALIZA_TELA = "com.dordetor.dmsolauncher.REFRESH";
    static final String BASE = "https://launcher-host.example/updates";
    static final String MANIFESTO_PROD  = BASE + "/latest-android.json";
    static final String MANIFESTO_TESTE = BASE + "/latest-android-test.json";
    static final String PACOTE_JOGO_OFICIAL = "com.DordeTor.DigitalMonster";
    static final String PACOTE_JOGO_TESTE   = "com.DordeTor.DigitalMonster.teste";
    static final String PORTA_TESTE = "7778";
    static final String PREFS = "dmso";
    static final String PREF_CANAL = "canal"; // false=oficial (padrão), true=teste
    static final String PREF_TELA_ACESA = "tela_acesa"; // não apagar a tela durante o download

    // Canal e versionCode gravados quando a instalação do jogo é confirmada.
    static final String PREF_CANAL_INSTALADO = "canal_instalado";
    /**
     * Written only together on a confirmed install. canalDaInstalacao trusts the channel only
     * while this code equals the installed versionCode.
     */
    static final String PREF_CODE_INSTALADO  = "code_instalado";
    private boolean canalTeste;

    // SHA-256 do APK baixado que já foi conferido; uma chave por canal.
    static String prefShaBaixado(boolean teste) { return teste ? "baixado_sha_test" : "baixado_sha_prod"; }

    private ImageView fundo;
    private int fundoAtual = 0; // recurso de arte atualmente mostrado
    private TextView tvStatus, tvVersoes, tvNotas, tvProgresso;
    private ProgressBar barra;
    private Button btn;
    // Botão de reparo: apaga o download salvo e baixa o jogo de novo.
    private TextView btnReparar;
    private String versaoInstalada;   // versionName do jogo instalado, null se ausente
    private long codigoInstalado = 0; // versionCode do jogo instalado
    private Manifesto manifesto;
    private String minhaVersao;
    private View painel;
    private CheckBox telaAcesa;
    private boolean alvoEhLauncher;      // o botão atualiza o próprio launcher
    private boolean launcherObrigatorio;
    private String canalPendente = null; // canal do download em curso, gravado ao confirmar a instalação
    /**
     * 0 means nothing to record. The refresh receiver then skips writing.
     */
    private long codePendente = 0;

    // Botão liga/desliga (chave) dos canais do DOWNLOAD + faixa avisando do teste
    private TextView chaveOficial, chaveTeste, faixaTeste;
    private void pintarChave() {
        chaveOficial.setSelected(!canalTeste);
        chaveTeste.setSelected(canalTeste);
        chaveOficial.setTextColor(getColor(canalTeste ? R.color.textoFraco : R.color.texto));
        chaveTeste.setTextColor(getColor(canalTeste ? R.color.texto : R.color.textoFraco));
        faixaTeste.setVisibility(canalTeste ? View.VISIBLE : View.GONE);
    }
    /**
     * Ignored while busy, because the channel selects the file name, the package and the SHA key
     * used by the running download. Also ignored for the current channel, to avoid a reload.
     */
    private void trocarCanal(boolean teste) {
        if (ocupado || teste == canalTeste) return;
        canalTeste = teste;
        // Saved before reloading so the next opening starts on the same channel.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_CANAL, teste).apply();
        pintarChave();
        checar(); // recarrega o manifesto do canal escolhido
    }

    // ---- Download em SEGUNDO PLANO (BaixaService) ----
    private volatile boolean ocupado = false; // baixando ou preparando a instalação
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True only between onResume and onPause. The watchdog acts only while the screen is in front.
     */
    private boolean resumido = false;
    // Watchdog: se a tela de instalação do sistema não aparecer, libera o botão
    // para o usuário tentar de novo.
    private final Runnable vigia = new Runnable() { @Override public void run() {
        if (!ocupado || !resumido) return; // nada pendente, ou o usuário está no instalador
        ocupado = false; btn.setEnabled(true);
        barra.setVisibility(View.GONE); tvProgresso.setVisibility(View.GONE);
        tvStatus.setText("O sistema nao abriu a tela de instalacao. Toque para tentar de novo.");
    }};

    /**
     * Progress and completion from BaixaService. A null "erro" on CONCLUIDO is treated as success.
     */
    private final BroadcastReceiver doServico = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if ("com.dordetor.dmsolauncher.PROGRESSO".equals(i.getAction())) {
                long r = i.getLongExtra("recebido", 0), t = i.getLongExtra("total", 0),
                     bps = i.getLongExtra("bps", 0);
                mostrarProgresso(r, t, bps);
            } else if ("com.dordetor.dmsolauncher.CONCLUIDO".equals(i.getAction())) {
                String erro = i.getStringExtra("erro");
                barra.setVisibility(View.GONE); tvProgresso.setVisibility(View.GONE);
                if (erro != null) { // erro ou cancelamento
                    ocupado = false; btn.setEnabled(true);
                    // The exact text "cancelado" separates a user cancel from a failure.
                    tvStatus.setText("cancelado".equals(erro) ? "Download cancelado." : "Falhou: " + erro);
                    checar(); return;
                }
                // Baixou e conferiu o SHA: memoriza, para não conferir de novo.
                if (!pendenteEhLauncher && shaPendente != null) marcaShaConferido(shaPendente);
                tvStatus.setText(pendenteEhLauncher
                        ? "Verificado. O launcher vai fechar para atualizar."
                        : "Verificado. Abrindo o instalador...");
                // A missing file or package unlocks the button and reloads instead of calling the
                // installer.
                if (destinoPendente != null && destinoPendente.exists() && pkgPendente != null)
                    instalarArquivo(destinoPendente, pkgPendente);
                else { ocupado = false; btn.setEnabled(true); checar(); }
            }
        }
    };
    /**
     * Set just before the service starts and read when CONCLUIDO arrives.
     */
    private String shaPendente = null, pkgPendente = null;
    private File destinoPendente = null;
    private boolean pendenteEhLauncher = false;

    /**
     * Also marks the screen busy, so a progress broadcast arriving after reopening locks the
     * button again.
     */
    private void mostrarProgresso(long recebido, long total, long bps) {
        ocupado = true;
        btn.setEnabled(false); // sem download duplicado
        barra.setVisibility(View.VISIBLE); tvProgresso.setVisibility(View.VISIBLE);
        // Multiplied as long before dividing: 50 MB received of 200 MB gives 25. An unknown total
        // (0) shows 0 instead of dividing by zero.
        barra.setProgress(total > 0 ? (int) (recebido * 100 / total) : 0);
        tvProgresso.setText(String.format(Locale.US, "%s / %s   %s/s", mb(recebido), mb(total), mb(bps)));
        tvStatus.setText("Baixando...");
    }

    /**
     * Reached through ACAO_ATUALIZA_TELA after an install result. It reads the static flags of
     * InstallResultReceiver and resets them so a later broadcast doesn't apply them twice.
     */
    private final BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            ocupado = false;
            ui.removeCallbacks(vigia);
            if (InstallResultReceiver.instalou) {
                InstallResultReceiver.instalou = false;
                // Confirmado: grava canal+código pra próxima checagem
                if (canalPendente != null && codePendente > 0)
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putString(PREF_CANAL_INSTALADO, canalPendente)
                            .putLong(PREF_CODE_INSTALADO, codePendente).apply();
                // Cleared after any confirmed install, whether or not it was written.
                canalPendente = null; codePendente = 0;
            }
            if (InstallResultReceiver.ultimoErro != null) {
                tvStatus.setText(InstallResultReceiver.ultimoErro);
                InstallResultReceiver.ultimoErro = null;
            }
            barra.setVisibility(View.GONE); tvProgresso.setVisibility(View.GONE);
            checar();
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        fundo = findViewById(R.id.fundo);
        tvStatus = findViewById(R.id.status);
        tvVersoes = findViewById(R.id.versoes);
        tvNotas = findViewById(R.id.notas);
        tvProgresso = findViewById(R.id.progresso);
        barra = findViewById(R.id.barra);
        btn = findViewById(R.id.botao);
        btn.setOnClickListener(v -> onBotao());
        painel = findViewById(R.id.painel);

        btnReparar = findViewById(R.id.reparar);
        btnReparar.setOnClickListener(v -> pedirReparo());

        // Chave do canal do download (oficial x teste); a escolha fica salva.
        chaveOficial = findViewById(R.id.chaveOficial);
        chaveTeste   = findViewById(R.id.chaveTeste);
        faixaTeste   = findViewById(R.id.faixaTeste);
        canalTeste = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_CANAL, false);
        pintarChave();
        chaveOficial.setOnClickListener(v -> trocarCanal(false));
        chaveTeste.setOnClickListener(v -> trocarCanal(true));

        // The fallback keeps a value for the launcher version comparisons and the version line.
        try { minhaVersao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { minhaVersao = "0.0.0"; }

        // Manter a tela acesa, conforme a caixinha. Lembra a escolha entre aberturas.
        telaAcesa = findViewById(R.id.telaAcesa);
        boolean telaSempreAcesa = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_TELA_ACESA, false);
        telaAcesa.setChecked(telaSempreAcesa);
        // Applied at startup too, not only when the checkbox changes.
        aplicarTelaAcesa(telaSempreAcesa);
        telaAcesa.setOnCheckedChangeListener((check, checked) -> {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_TELA_ACESA, checked).apply();
            aplicarTelaAcesa(checked);
        });

        IntentFilter f = new IntentFilter(ACAO_ATUALIZA_TELA);
        IntentFilter fs = new IntentFilter("com.dordetor.dmsolauncher.PROGRESSO");
        fs.addAction("com.dordetor.dmsolauncher.CONCLUIDO");
        // From API 33 the receivers are not exported, so other apps cannot send these actions to
        // them.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(refresh, f, RECEIVER_NOT_EXPORTED);
            registerReceiver(doServico, fs, RECEIVER_NOT_EXPORTED);
        } else { registerReceiver(refresh, f); registerReceiver(doServico, fs); }
    }

    @Override protected void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered. These catches keep
        // onDestroy going.
        try { unregisterReceiver(refresh); } catch (Exception ignored) {}
        try { unregisterReceiver(doServico); } catch (Exception ignored) {}
        // Drops a pending watchdog so it doesn't touch views after destruction.
        ui.removeCallbacks(vigia);
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        resumido = true;
        // Download pode estar rodando em segundo plano enquanto o launcher não estava aberto
        if (BaixaService.rodando) {
            mostrarProgresso(BaixaService.ultimoRecebido, BaixaService.ultimoTotal, BaixaService.ultimoBps);
            return;
        }
        // Não recarrega se já está ocupado, senão libera o botão no meio da instalação.
        if (!ocupado) checar();
    }

    /** Mantém/solta a tela acesa conforme a preferência do usuário. */
    private void aplicarTelaAcesa(boolean acesa) {
        if (acesa) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancelling the watchdog here is what tells it the installer came up. When the user returns,
     * nothing is reposted, and refresh clears the busy state instead.
     */
    @Override protected void onPause() { resumido = false; ui.removeCallbacks(vigia); super.onPause(); }

    // ---------- manifesto (rede, em thread) ----------
    private void checar() {
        versaoInstalada = versaoDoJogo();
        tvStatus.setText("Verificando atualizacoes...");
        // Stays disabled until pintarEstado re-enables it when the result arrives.
        btn.setEnabled(false);
        final boolean teste = canalTeste;
        new Thread(() -> {
            Manifesto m = null; String erro = null;
            // Any failure leaves the manifest null. Its message goes to pintarEstado, where a
            // leading "HTTP" means the channel has no published manifest.
            try { m = Manifesto.baixar(teste ? MANIFESTO_TESTE : MANIFESTO_PROD); }
            catch (Exception e) { erro = e.getMessage(); }
            final Manifesto fm = m; final String fe = erro;
            // versaoDoJogo runs again after the manifest is set because pacoteJogo may now take
            // the package name from the new manifest. A reply for a channel left meanwhile is
            // dropped; the switch already asked for the current one.
            ui.post(() -> { if (teste != canalTeste) return; manifesto = fm; versaoInstalada = versaoDoJogo(); aplicarTema(); pintar(fe); });
        }).start();
    }

    // ---------- tema ----------
    // O tema vindo do manifesto troca a arte de fundo, as cores e o visual dos
    // botões. Sem tema conhecido, volta tudo ao padrão.
    private void aplicarTema() {
        // A null manifest or theme becomes "" and gets the default art and colors. Theme names are
        // matched ignoring case.
        String tema = (manifesto != null && manifesto.tema != null) ? manifesto.tema : "";
        boolean jesmon = "jesmon".equalsIgnoreCase(tema);
        boolean plutomon = "plutomon".equalsIgnoreCase(tema);

        // Arte de fundo por tema
        int fundoRes = plutomon ? R.drawable.fundo_plutomon
                     : jesmon   ? R.drawable.fundo_jesmon
                     : "neptunemon".equalsIgnoreCase(tema) ? R.drawable.fundo_neptunemon
                     : R.drawable.fundo;
        // The image is only replaced when the resource changes, so repeated checks don't reload
        // it.
        if (fundoRes != fundoAtual) { fundo.setImageResource(fundoRes); fundoAtual = fundoRes; }

        // Cores por tema (Plutomon: verde/roxo; Jesmon: carmesim/dourado; padrão: ciano)
        int cor, acento, texto, textoFraco; int btnBg, painelBg;
        if (plutomon) {
            cor = getResources().getColor(R.color.pluVerde); acento = getResources().getColor(R.color.pluRoxo);
            texto = getResources().getColor(R.color.pluTexto); textoFraco = getResources().getColor(R.color.pluTextoFraco);
            btnBg = R.drawable.botao_plutomon; painelBg = R.drawable.painel_plutomon;
        } else if (jesmon) {
            cor = getResources().getColor(R.color.jesOuro); acento = getResources().getColor(R.color.jesCarmesim);
            texto = getResources().getColor(R.color.jesTexto); textoFraco = getResources().getColor(R.color.jesTextoFraco);
            btnBg = R.drawable.botao_jesmon; painelBg = R.drawable.painel_jesmon;
        } else {
            cor = getResources().getColor(R.color.ciano); acento = getResources().getColor(R.color.acento);
            texto = getResources().getColor(R.color.texto); textoFraco = getResources().getColor(R.color.textoFraco);
            btnBg = R.drawable.botao; painelBg = R.drawable.painel;
        }
        // Botão: o drawable traz o fundo; aqui só o texto.
        btn.setBackgroundResource(btnBg); btn.setTextColor(texto);
        if (painel != null) painel.setBackgroundResource(painelBg);
        barra.setProgressTintList(ColorStateList.valueOf(acento));
        telaAcesa.setButtonTintList(ColorStateList.valueOf(cor));
        telaAcesa.setTextColor(textoFraco);
        // "Reparar arquivos do jogo" ganha a cor do tema; no padrão fica em texto fraco.
        if (btnReparar != null) btnReparar.setTextColor( (jesmon || plutomon) ? cor : textoFraco );
        tvStatus.setTextColor(texto);
        tvVersoes.setTextColor(textoFraco);
        tvProgresso.setTextColor(textoFraco);
    }

    // ---------- estado ----------
    private File arquivoDoJogo() {
        // getExternalFilesDir returns null when storage is unavailable. Callers treat null as no
        // file.
        File dir = getExternalFilesDir(null);
        return (dir == null) ? null : new File(dir, canalTeste ? "DigitalMonsterSurvivor_teste.apk" : "DigitalMonsterSurvivor.apk");
    }
    /** Já existe o APK baixado e íntegro (tamanho confere)? */
    private boolean apkNoDisco() {
        // Only the size is compared here, not the SHA. A manifest size of 0 never matches.
        if (manifesto == null || alvoEhLauncher) return false;
        File f = arquivoDoJogo();
        return f != null && f.exists() && manifesto.tamanho > 0 && f.length() == manifesto.tamanho;
    }

    /** Este APK (pelo SHA-256) já foi conferido neste canal? */
    private boolean shaJaConferido(String sha) {
        // An empty or null SHA never counts as verified, so the cleared value "" can't skip a
        // check.
        if (sha == null || sha.isEmpty()) return false;
        return sha.equalsIgnoreCase(getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(prefShaBaixado(canalTeste), ""));
    }

    /** Guarda o SHA-256 do APK baixado, para reconhecer uma nova checagem. */
    private void marcaShaConferido(String sha) {
        // Null is stored as "", which shaJaConferido never accepts.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(prefShaBaixado(canalTeste), sha == null ? "" : sha).apply();
    }

    /** Canal ("test"/"prod") gravado quando o jogo foi instalado, desde que o versionCode
     *  atual ainda bata (se o usuário instalou outra build por fora, fica desconhecido). */
    private String canalDaInstalacao() {
        // Relies on codigoInstalado having just been refreshed by versaoDoJogo.
        if (codigoInstalado <= 0) return null; // sem jogo instalado
        final SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        final String c = p.getString(PREF_CANAL_INSTALADO, "");
        final long cd = p.getLong(PREF_CODE_INSTALADO, 0);
        // Example: stored "test" with code 120 and installed code 120 gives "test". Installed code
        // 121 gives null, and that falls through to the same-channel comparison.
        return (!c.isEmpty() && cd == codigoInstalado) ? c : null;
    }

    /** Pacote do jogo no canal atual: o do manifesto, se vier, senão o oficial ou o
     *  do canal TESTE. Versão, jogar, instalar, atualizar e reparar usam este pacote. */
    private String pacoteJogo() {
        // An empty package name from the manifest is ignored.
        if (manifesto != null && manifesto.pacoteAndroid != null && !manifesto.pacoteAndroid.isEmpty())
            return manifesto.pacoteAndroid;
        return canalTeste ? PACOTE_JOGO_TESTE : PACOTE_JOGO_OFICIAL;
    }

    /** versionName do pacote deste canal (null se ausente). Atualiza codigoInstalado. */
    private String versaoDoJogo() {
        try {
            final PackageInfo p = getPackageManager().getPackageInfo(pacoteJogo(), 0);
            // getLongVersionCode exists from API 28. The int versionCode is used below that.
            codigoInstalado = (Build.VERSION.SDK_INT >= 28) ? p.getLongVersionCode() : p.versionCode;
            return p.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            codigoInstalado = 0; return null;
        }
    }

    private void pintar(String erro) {
        pintarEstado(erro);
        atualizarReparo();
    }

    /**
     * Mostra o botão quando existe o que reparar: jogo instalado OU APK ainda no
     * disco. Esconde se o jogo instalado tem versionCode maior que o do manifesto.
     */
    private void atualizarReparo() {
        if (btnReparar == null) return;
        boolean ha = versaoInstalada != null || apkNoDisco();
        // Build instalada mais nova que a publicada: o APK do manifesto não instala por cima.
        boolean devInstalado = manifesto != null && manifesto.versionCode > 0
                && codigoInstalado > manifesto.versionCode;
        // Hidden while busy, while the button targets the launcher, and without a manifest.
        boolean ok = ha && !alvoEhLauncher && !devInstalado && manifesto != null && !ocupado;
        btnReparar.setVisibility(ok ? View.VISIBLE : View.GONE);
    }

    private void pintarEstado(String erro) {
        // Every path below leaves the button enabled again after checar disabled it.
        btn.setEnabled(true);
        String inst = (versaoInstalada == null) ? "nao instalado" : ("v" + versaoInstalada);

        if (manifesto == null) { // sem rede: ainda dá pra jogar o que já tem
            String msg = "Sem conexao" + (erro != null ? ": " + erro : "");
            if (erro != null && erro.startsWith("HTTP"))
                msg = "Canal " + (canalTeste ? "TESTE" : "OFICIAL") + " sem manifesto publicado (" + erro + ")";
            tvVersoes.setText("Instalado: " + inst + "   ·   Disponivel: —");
            if (versaoInstalada != null) { tvStatus.setText(msg + " — da pra jogar a versao instalada."); btn.setText("JOGAR"); }
            else { tvStatus.setText(msg); btn.setText("TENTAR DE NOVO"); }
            return;
        }

        // linha de versões (jogo instalado x disponível x servidor x launcher x APK)
        String srv = (manifesto.versaoServidor != null && !manifesto.versaoServidor.isEmpty())
                ? "   ·   Servidor: v" + manifesto.versaoServidor : "";
        tvVersoes.setText("Jogo: " + inst + "   ·   Disponivel: v" + manifesto.versao + srv
                + "   ·   Launcher: v" + minhaVersao + (apkNoDisco() ? "   ·   APK baixado" : ""));

        // notas da atualização (vazio = esconde a área)
        if (manifesto.notas.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String nota : manifesto.notas)
                if (nota != null && !nota.isEmpty()) sb.append("• ").append(nota).append('\n');
            tvNotas.setText(sb.toString().trim());
            tvNotas.setVisibility(View.VISIBLE);
        } else {
            tvNotas.setVisibility(View.GONE);
        }

        // autoupdate do launcher (se o manifesto trouxer uma versão maior)
        // Launcher por NOME (não por code) — ver Manifesto.compara.
        final boolean launcherNovo = manifesto.launcherVersao != null && !manifesto.launcherVersao.isEmpty()
                && Manifesto.compara(manifesto.launcherVersao, minhaVersao) > 0
                && manifesto.launcherApkUrl != null && !manifesto.launcherApkUrl.isEmpty();
        // A required minimum only blocks the game when a newer launcher is also published.
        // Otherwise the game flow below runs as usual.
        launcherObrigatorio = manifesto.minLauncher != null && !manifesto.minLauncher.isEmpty()
                && Manifesto.compara(manifesto.minLauncher, minhaVersao) > 0;
        if (launcherObrigatorio && launcherNovo) {
            alvoEhLauncher = true;
            tvStatus.setText("Este launcher esta desatualizado. Atualize para continuar.");
            btn.setText("ATUALIZAR LAUNCHER");
            return;
        }
        if (launcherNovo) {
            alvoEhLauncher = true;
            tvStatus.setText("Launcher v" + manifesto.launcherVersao + " disponivel ("
                    + mb(manifesto.launcherTamanho) + ")");
            btn.setText("ATUALIZAR LAUNCHER");
            return;
        }

        // Reset so a launcher target chosen by an earlier manifest doesn't carry over into the
        // game flow.
        alvoEhLauncher = false;
        boolean baixado = apkNoDisco();
        if (versaoInstalada == null) {
            tvStatus.setText(baixado
                    ? "BAIXADO (" + mb(manifesto.tamanho) + ") — pronto para instalar."
                    : "Pronto para instalar (" + mb(manifesto.tamanho) + ")");
            btn.setText("INSTALAR");
        } else {
            // Confere o CANAL pela build instalada (canal gravado junto com o versionCode
            // de quando instalou).
            final String canalInst = canalDaInstalacao(); // "test" | "prod" | null
            final String canalAba  = canalTeste ? "test" : "prod";
            // A null channel (unknown or changed build) skips this block and is compared as the
            // same channel.
            if (canalInst != null && !canalInst.equals(canalAba)) {
                final String outro = canalInst.equals("test") ? "TESTE" : "OFICIAL";
                if (manifesto.versionCode > 0 && codigoInstalado > manifesto.versionCode) {
                    // A build do OUTRO canal é mais nova que esta: o Android não instala
                    // uma menor por cima. Só resta JOGAR ou desinstalar antes.
                    tvStatus.setText("Instalado a build do canal " + outro + " (build " + codigoInstalado
                            + "). Para voltar a deste canal, desinstale o jogo primeiro — o Android nao instala build menor por cima.");
                    btn.setText("JOGAR");
                } else {
                    // Outro canal, mas a build deste é igual ou maior: oferece baixar.
                    tvStatus.setText("Instalado pelo canal " + outro + " (build " + codigoInstalado
                            + "). Baixar a build deste canal (build " + manifesto.versionCode
                            + ", " + mb(manifesto.tamanho) + ")");
                    btn.setText("ATUALIZAR");
                }
                return;
            }
            // Mesmo canal: a "build" (versionCode) só vale DENTRO da mesma versão.
            // Mesma versão + code maior = nova build; versão nova = atualização.
            final int cv = Manifesto.compara(manifesto.versao, versaoInstalada);
            // Example: manifest "1.4.0" build 57 against installed "1.4.0" build 55 gives cv 0 and
            // buildNova true, so ATUALIZAR. An unknown installed code (0) never counts as a new
            // build.
            final boolean buildNova = cv == 0 && manifesto.versionCode > 0 && codigoInstalado > 0
                    && manifesto.versionCode > codigoInstalado;
            if (cv > 0) {
                tvStatus.setText(baixado ? "BAIXADO (" + mb(manifesto.tamanho) + ") — pronto para instalar."
                        : "Atualizacao disponivel (" + mb(manifesto.tamanho) + ")");
                btn.setText(baixado ? "INSTALAR" : "ATUALIZAR");
            } else if (buildNova) {
                tvStatus.setText(baixado
                        ? "BAIXADO — build " + manifesto.versionCode + " pronta para instalar (" + mb(manifesto.tamanho) + ")"
                        : "Nova build da v" + manifesto.versao + " (build " + manifesto.versionCode + ", " + mb(manifesto.tamanho) + ")");
                btn.setText(baixado ? "INSTALAR" : "ATUALIZAR");
            } else {
                tvStatus.setText("Voce esta com a versao mais recente.");
                btn.setText("JOGAR");
            }
        }
    }

    // ---------- reparo forçado ----------
    /** Pede confirmação e manda baixar o jogo de novo. */
    private void pedirReparo() {
        // Guards are repeated in reparar because the dialog can be confirmed after the state
        // changed.
        if (ocupado || manifesto == null) return;
        new AlertDialog.Builder(this)
            .setTitle("Reparar arquivos do jogo")
            .setMessage("O launcher vai apagar o download salvo, baixar o jogo de novo ("
                    + mb(manifesto.tamanho) + "), conferir o arquivo e reinstalar.\n\n"
                    + "Sua conta e seu progresso ficam no servidor e NAO sao apagados.\n\n"
                    + "Use Wi-Fi se puder.")
            .setPositiveButton("REPARAR", (d, w) -> reparar())
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Apaga o APK salvo (e o download parcial) e baixa o jogo inteiro de novo,
     * conferindo-o antes de instalar.
     */
    private void reparar() {
        if (ocupado || manifesto == null || alvoEhLauncher) return;
        if (!Instalador.podeInstalar(this)) {
            tvStatus.setText("Libere \"instalar apps desconhecidos\" para este launcher.");
            startActivity(Instalador.telaDePermissao(this));
            return;
        }
        File dest = arquivoDoJogo();
        if (dest != null) {
            // Delete results are ignored, and a missing file is fine.
            dest.delete();
            new File(dest.getAbsolutePath() + ".part").delete(); // e o download parcial
        }
        // Clearing the record forces the new download to be checked instead of matching an old
        // SHA.
        marcaShaConferido(""); // esquece a conferência antiga
        // Hidden while the download runs so a repair can't be started twice.
        btnReparar.setVisibility(View.GONE); // não dá pra repetir enquanto baixa
        tvStatus.setText("Reparando: baixando o jogo de novo...");
        baixarEInstalar();
    }

    // ---------- ação do botão ----------
    private void onBotao() {
        if (ocupado) return; // já baixando ou instalando
        // The action is chosen by the button's label text, so these strings must match the labels
        // set in pintarEstado exactly. INSTALAR, ATUALIZAR and ATUALIZAR LAUNCHER all fall through
        // to the download.
        String a = btn.getText().toString();
        if (a.equals("JOGAR")) { abrirJogo(); return; }
        if (a.equals("TENTAR DE NOVO")) { checar(); return; }
        if (!Instalador.podeInstalar(this)) {
            tvStatus.setText("Libere \"instalar apps desconhecidos\" para este launcher.");
            startActivity(Instalador.telaDePermissao(this));
            return;
        }
        baixarEInstalar();
    }

    /** Intent para abrir algum Activity do pacote informado. */
    @SuppressWarnings("deprecation")
    private Intent intentDoJogo(String pkg) {
        Intent it = getPackageManager().getLaunchIntentForPackage(pkg);
        if (it != null) return it;
        // Used when the package declares no launcher entry: the first exported activity is opened.
        try { // fallback: 1ª activity exportada
            PackageInfo pi = getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            if (pi.activities != null) for (ActivityInfo ai : pi.activities)
                if (ai.exported) return new Intent(Intent.ACTION_MAIN).setClassName(pkg, ai.name);
        } catch (Exception ignored) {}
        return null;
    }

    private void abrirJogo() {
        // Abre o pacote do canal atual; no canal de teste passa a porta de teste.
        String pkg = pacoteJogo();
        Intent it = intentDoJogo(pkg);
        if (it == null) { tvStatus.setText("Nao consegui abrir o jogo."); return; }
        if (canalTeste) {
            it.putExtra("dmso_port", PORTA_TESTE);
            // The extra port and the task flags are added only on the test channel.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(it);
    }

    // ---------- instalar ----------
    private void instalarArquivo(File apk, String pkg) {
        try {
            Instalador.instalar(this, apk, pkg);
            // If the system install screen appears, the activity pauses and onPause removes this
            // callback. It only fires if the screen stays resumed for 20 s, and then it frees the
            // button.
            ui.postDelayed(vigia, 20000); // usuário cancelou o dialog do sistema?
        } catch (Exception e) {
            ocupado = false; btn.setEnabled(true); // libera pra tentar de novo
            String m = e.getMessage() != null ? e.getMessage() : e.toString();
            // Matched on the exception message text.
            if (m.contains("Cannot automatically move")) {
                // App no cartão de memória: o sistema não atualiza lá. Dá a receita pro usuário.
                String alvo = pkg.equals(getPackageName()) ? "DMSO Launcher" : "Digital Monster Survivor";
                tvStatus.setText("Este app esta no cartao de memoria e o Android nao deixa"
                        + " atualizar la. Va em Configuracoes > Apps > " + alvo
                        + " > Armazenamento > Alterar > Armazenamento interno, e toque de novo.");
            } else {
                tvStatus.setText("Nao consegui iniciar a instalacao: " + m);
            }
        }
    }

    // ---------- download + instalação ----------
    private void baixarEInstalar() {
        if (manifesto == null) return;
        File destDir = getExternalFilesDir(null);
        if (destDir == null) { tvStatus.setText("Sem acesso ao armazenamento."); return; }

        // Espaço: o dobro do APK mais 100 MB de folga
        long livre = Baixador.livre(destDir);
        // Example: a 300 MB APK needs 300*2 + 100 = 700 MB free. A negative value from
        // Baixador.livre skips the check.
        long precisa = (alvoEhLauncher ? manifesto.launcherTamanho : manifesto.tamanho) * 2 + 100L * 1024 * 1024;
        if (livre >= 0 && livre < precisa) {
            tvStatus.setText("Espaco insuficiente: " + mb(livre) + " livres, precisa de ~" + mb(precisa) + ".");
            return;
        }

        String apkUrl = alvoEhLauncher ? manifesto.launcherApkUrl : manifesto.apkUrl;
        String sha = alvoEhLauncher ? manifesto.launcherSha256 : manifesto.sha256;
        long tam = alvoEhLauncher ? manifesto.launcherTamanho : manifesto.tamanho;
        final String pkgEsperado = alvoEhLauncher ? getPackageName() : pacoteJogo();
        // Canal+versão só são gravados quando a instalação for confirmada
        // (refresh com InstallResultReceiver.instalou).
        if (!alvoEhLauncher) { canalPendente = canalTeste ? "test" : "prod"; codePendente = manifesto.versionCode; }
        // Any URL not starting with "http" is treated as relative to BASE, e.g. "jogo.apk" becomes
        // BASE + "/jogo.apk".
        if (!apkUrl.startsWith("http")) apkUrl = BASE + "/" + apkUrl;

        // The game file names must match arquivoDoJogo, or apkNoDisco and reparar would look at a
        // different file.
        final File dest = new File(destDir, alvoEhLauncher ? "DMSOLauncher.apk"
                : (canalTeste ? "DigitalMonsterSurvivor_teste.apk" : "DigitalMonsterSurvivor.apk"));

        // JÁ BAIXADO em disco (tamanho bate)? Não baixa de novo: confere o SHA-256
        // do arquivo local e instala.
        if (!alvoEhLauncher && dest.exists() && tam > 0 && dest.length() == tam) {
            // O SHA-256 roda fora da thread da UI.
            ocupado = true; btn.setEnabled(false);
            barra.setVisibility(View.GONE);
            // Se este mesmo APK já foi conferido, não lê o arquivo de novo.
            boolean jaConferido = shaJaConferido(sha);
            tvProgresso.setVisibility(View.GONE);
            tvStatus.setText(jaConferido ? "Abrindo o instalador..." : "Conferindo o arquivo baixado...");
            new Thread(() -> {
                boolean ok;
                // An already-verified SHA skips reading the file. Any hashing exception counts as
                // a mismatch.
                try { ok = jaConferido || Baixador.sha256(dest).equalsIgnoreCase(sha); }
                catch (Exception e) { ok = false; }
                final boolean fok = ok;
                ui.post(() -> {
                    if (fok) {
                        // Stored under the current channel's key, so the other channel's record is
                        // untouched.
                        marcaShaConferido(sha); // SHA confere: memoriza
                        instalarArquivo(dest, pkgEsperado);
                    }
                    else {
                        dest.delete(); // SHA não confere: apaga
                        marcaShaConferido(""); // e baixa íntegro de novo
                        ocupado = false; btn.setEnabled(true);
                        tvStatus.setText("O arquivo baixado estava corrompido. Baixando de novo...");
                        // The file was just deleted, so this call takes the service download path
                        // instead of hashing the same file again.
                        baixarEInstalar();
                    }
                });
            }).start();
            return;
        }

        // Download pelo BaixaService, em segundo plano.
        pedirPermissaoDeNotificacao();
        // The pending fields must be set before the service starts, because the CONCLUIDO
        // broadcast reads them to decide what to install.
        shaPendente = sha; pkgPendente = pkgEsperado;
        destinoPendente = dest; pendenteEhLauncher = alvoEhLauncher;
        ocupado = true;
        btn.setEnabled(false); barra.setVisibility(View.VISIBLE); barra.setProgress(0);
        tvProgresso.setVisibility(View.VISIBLE); tvProgresso.setText(""); tvStatus.setText("Baixando...");
        BaixaService.comecar(this, apkUrl, dest, sha, tam);
    }

    /** Android 13+: pede permissão de notificação. */
    private void pedirPermissaoDeNotificacao() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        try { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7); }
        catch (Exception ignored) {}
    }

    private static String mb(long bytes) {
        // Zero or negative shows "0 MB", which also covers an unknown total. Example: 1610612736
        // bytes is 1536 MB, so "1.50 GB". 734003200 bytes gives "700 MB".
        if (bytes <= 0) return "0 MB";
        double m = bytes / (1024.0 * 1024.0);
        return m >= 1024 ? String.format(Locale.US, "%.2f GB", m / 1024.0) : String.format(Locale.US, "%.0f MB", m);
    }
}
