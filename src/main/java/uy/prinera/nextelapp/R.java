package uy.prinera.nextelapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int barra = 2130837506;
        public static int fondo = 2130837509;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_aviso = 2130968576;
        public static int logo = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class raw {
        private raw() {}

        public static int canal = 2131296256;
        public static int fin = 2131296257;
        public static int llamada = 2131296258;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Tema = 2131427333;
    }
}
