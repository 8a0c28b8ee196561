package com.dordetor.dmsolauncher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lê e interpreta o manifesto de versões.
 *
 * <p>Os campos <code>apkUrl</code>, <code>sha256</code>, <code>size</code> e
 * <code>versionCode</code> descrevem o APK do jogo; os campos prefixados com
 * <code>launcher</code> descrevem o APK do launcher. O campo <code>version</code>
 * traz a versão do jogo e <code>serverVersion</code> a versão do servidor.
 */
final class Manifesto {
    /** Versão do launcher informada no manifesto. */
    final String launcherVersao;
    /** URL do APK do launcher. */
    final String launcherApkUrl;
    /** SHA-256 esperado para o APK do launcher. */
    final String launcherSha256;
    /** Tamanho esperado do APK do launcher; 0 quando ausente. */
    final long launcherTamanho;

    /** Versão legível do jogo publicado. */
    final String versao;
    /** Versão do servidor informada no manifesto. */
    final String versaoServidor;
    /** Código de versão do jogo. */
    final int versionCode;
    /** URL direta do APK do jogo. */
    final String apkUrl;
    /** SHA-256 esperado para o APK. */
    final String sha256;
    /** Tamanho esperado do APK em bytes; 0 quando ausente. */
    final long tamanho;
    /** Notas curtas da versão (uma linha por entrada). */
    final String[] notas;
    /** Versão mínima do launcher exigida. */
    final String minLauncher;

    /** Nome do pacote Android do APK. */
    final String pacoteAndroid;
    /** Tema informado pelo manifesto. */
    final String tema;

    private Manifesto(String versao, int versionCode, String apkUrl, String sha256,
                      long tamanho, String[] notas, String minLauncher,
                      String launcherVersao, String launcherApkUrl, String launcherSha256,
                      long launcherTamanho, String pacoteAndroid, String tema,
                      String versaoServidor) {
        this.versaoServidor = versaoServidor;
        this.pacoteAndroid = pacoteAndroid;
        this.tema = tema;
        this.launcherVersao = launcherVersao;
        this.launcherApkUrl = launcherApkUrl;
        this.launcherSha256 = launcherSha256;
        this.launcherTamanho = launcherTamanho;
        this.versao = versao;
        this.versionCode = versionCode;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.tamanho = tamanho;
        this.notas = notas;
        this.minLauncher = minLauncher;
    }

    /**
     * Baixa e interpreta o manifesto na URL informada.
     *
     * @throws Exception se o servidor não responder 200 ou o JSON for inválido.
     */
    static Manifesto baixar(String urlManifesto) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(urlManifesto).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        // Asks caches not to serve a stored copy, so a newly published manifest is seen on the
        // next check.
        con.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = con.getResponseCode();
            // Only 200 is accepted; any other code, including 204 and 3xx that were not followed,
            // fails before the body is read.
            if (status != 200) {
                throw new Exception("HTTP " + status + " no manifesto");
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] tmp = new byte[8192];
                int n;
                // read returns -1 at end of stream; the buffer is never empty, so 0 cannot end the
                // loop early.
                while ((n = in.read(tmp)) > 0) {
                    buf.write(tmp, 0, n);
                }
            }
            JSONObject o = new JSONObject(buf.toString("UTF-8"));
            // notas is never null; with no "notes" array it stays empty.
            String[] notas = new String[0];
            JSONArray arr = o.optJSONArray("notes");
            if (arr != null) {
                notas = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    notas[i] = arr.optString(i, "");
                }
            }
            // Absent fields become "" or 0, never null, so callers must treat "" and 0 as "not
            // informed".
            return new Manifesto(
                    o.optString("version", ""),
                    o.optInt("versionCode", 0),
                    o.optString("apkUrl", ""),
                    o.optString("sha256", ""),
                    o.optLong("size", 0L),
                    notas,
                    o.optString("minLauncherVersion", ""),
                    o.optString("launcherVersion", ""),
                    o.optString("launcherApkUrl", ""),
                    o.optString("launcherSha256", ""),
                    o.optLong("launcherSize", 0L),
                    o.optString("androidPackage", ""),
                    o.optString("theme", ""),
                    o.optString("serverVersion", ""));
        } finally {
            // Runs on both the error and success paths, releasing the connection even when the
            // status check throws.
            con.disconnect();
        }
    }

    /**
     * Compara versões no formato X.Y.Z numericamente, segmento a segmento.
     *
     * @return negativo se a < b, zero se iguais, positivo se a > b.
     */
    static int compara(String a, String b) {
        // A null version is handled as "", which compares equal to "0".
        String[] sa = (a == null ? "" : a).split("\\.");
        String[] sb = (b == null ? "" : b).split("\\.");
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0".
        int n = Math.max(sa.length, sb.length);
        for (int i = 0; i < n; i++) {
            int pa = i < sa.length ? parse(sa[i]) : 0;
            int pb = i < sb.length ? parse(sb[i]) : 0;
            if (pa != pb) {
                // Only -1, 0 or 1 are returned, never the numeric difference.
                return pa > pb ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Any segment that is not an integer, or overflows int, counts as 0. For example, "1.2-beta"
     * reads as 1.0 and sorts below "1.1".
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return 0;
        }
    }
}
