package com.dordetor.dmsolauncher;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int barra = 2130903040;
        public static int painel = 2130903048;
        public static int telaAcesa = 2130903052;
        public static int chaveOficial = 2130903043;
        public static int chaveTeste = 2130903044;
        public static int status = 2130903051;
        public static int progresso = 2130903049;
        public static int notas = 2130903047;
        public static int reparar = 2130903050;
        public static int faixaTeste = 2130903045;
        public static int versoes = 2130903053;
        public static int chave = 2130903042;
        public static int botao = 2130903041;
        public static int fundo = 2130903046;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2130968576;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131099649;
        public static int manter_tela_acesa = 2131099652;
        public static int oficial = 2131099653;
        public static int teste = 2131099655;
        public static int reparar = 2131099654;
        public static int aguarde = 2131099648;
        public static int aviso_fonte = 2131099650;
        public static int faixa_teste = 2131099651;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int fundo = 2130837509;
        public static int fundo_neptunemon = 2130837511;
        public static int fundo_plutomon = 2130837512;
        public static int fundo_jesmon = 2130837510;
        public static int painel = 2130837515;
        public static int painel_plutomon = 2130837517;
        public static int painel_jesmon = 2130837516;
        public static int botao = 2130837504;
        public static int botao_plutomon = 2130837506;
        public static int botao_jesmon = 2130837505;
        public static int chave_esq = 2130837508;
        public static int chave_dir = 2130837507;
        public static int scrim = 2130837518;
        public static int logo = 2130837514;
        public static int ic_launcher_fundo = 2130837513;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131034112;
        public static int ic_launcher_round = 2131034115;

        public static int ic_launcher_frente = 2131034113;
        public static int ic_launcher_fundo_arte = 2131034114;
    }

    public static final class color {
        private color() {
        }

        public static int fundo = 2130771970;
        public static int painel = 2130771975;
        public static int texto = 2130771980;
        public static int textoFraco = 2130771981;
        public static int acento = 2130771968;
        public static int ciano = 2130771969;

        /** Paleta PLUTOMON. */
        public static int pluVerde = 2130771979;
        public static int pluRoxo = 2130771976;
        public static int pluTexto = 2130771977;
        public static int pluTextoFraco = 2130771978;

        /** Paleta JESMON. */
        public static int jesCarmesim = 2130771971;
        public static int jesOuro = 2130771972;
        public static int jesTexto = 2130771973;
        public static int jesTextoFraco = 2130771974;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131165184;
    }
}
