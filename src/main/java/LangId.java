// Indonesian (Bahasa Indonesia).
final class LangId {
    /**
     * Returns the Indonesian interface texts in the same positional order as the other language
     * arrays, so each string must stay at its marked index. Index 1 reads the same as the word
     * used in index 2. Active Canvas and Off Canvas are kept untranslated, and the three-item
     * groups at 31 and 35 keep their order: small, medium, large and white, black, blue.
     */
    static String[] data() {
        // Each call creates a new array of 77 entries, indices 0 to 76. Placeholders appear in the
        // same positions as in English: 47 carries {0}, and 71 carries {0}/{1}. Index 72 carries
        // {0} and {1} before the line break and {2} after it, so the values must be supplied in
        // that order. The parent entry at 69 keeps its leading two dots.
        return new String[] {
/*0*/        "Menu RetroReddit",
/*1*/        "Subreddit",
/*2*/        "Cari Subreddit",
/*3*/        "Cari Pengguna",
/*4*/        "Buka Tautan Reddit",
/*5*/        "Pengaturan",
/*6*/        "Bersihkan Memori/Cache",
/*7*/        "Tentang & Info",
/*8*/        "Keluar",
/*9*/        "Kembali",
/*10*/       "Cari",
/*11*/       "Buka",
/*12*/       "Simpan",
/*13*/       "Menu",
/*14*/       "Segarkan",
/*15*/       "Salin URL",
/*16*/       "Simpan Gambar",
/*17*/       "Lanjut",
/*18*/       "Batal",
/*19*/       "Simpan di sini",
/*20*/       "Folder baru",
/*21*/       "Buat",
/*22*/       "Cari grup berdasarkan kata:",
/*23*/       "Masukkan nama pengguna:",
/*24*/       "Tempel URL:",
/*25*/       "Nama folder:",
/*26*/       "Bahasa",
/*27*/       "Mode Canvas",
/*28*/       "Active Canvas",
/*29*/       "Off Canvas",
/*30*/       "Ukuran Font",
/*31*/       "Kecil", "Sedang", "Besar",
/*34*/       "Warna Tema",
/*35*/       "Putih", "Hitam", "Biru",
/*38*/       "Optimasi Gambar",
/*39*/       "Skala 100x100",
/*40*/       "Skala 50x50",
/*41*/       "Muat Gambar",
/*42*/       "Ya", "Tidak",
/*44*/       "Tampilkan Komentar",
/*45*/       "Cache",
/*46*/       "Cache dan memori aplikasi dibersihkan.",
/*47*/       "Memuat halaman {0}...",
/*48*/       "Membaca data...",
/*49*/       "Kesalahan HTTP: {0}",
/*50*/       "Memori habis. Matikan gambar atau gunakan Off Canvas.",
/*51*/       "Kesalahan jaringan.",
/*52*/       "Tidak ada data yang dapat dibaca.",
/*53*/       "<- Halaman Sebelumnya",
/*54*/       "Halaman Berikutnya ->",
/*55*/       "Muat bagian berikutnya dari postingan",
/*56*/       "Kesalahan",
/*57*/       "Koneksi jaringan gagal.",
/*58*/       "[Tautan/Pengguna]",
/*59*/       "Komentar",
/*60*/       "<- Komentar sebelumnya",
/*61*/       "Komentar lainnya ->",
/*62*/       "Muat komentar berikutnya",
/*63*/       "Adaptasi tidak resmi untuk komputer jadul.\nIde oleh Lena Varga, dibuat oleh Claude AI Sonnet 5.5",
/*64*/       "Mencari gambar...",
/*65*/       "Tidak ada gambar di postingan ini.",
/*66*/       "Pilih gambar untuk disimpan",
/*67*/       "Pilih folder",
/*68*/       "Pilih penyimpanan",
/*69*/       ".. (naik)",
/*70*/       "Folder foto",
/*71*/       "Menyimpan {0}/{1}",
/*72*/       "{0} dari {1} gambar disimpan di:\n{2}",
/*73*/       "Akses file tidak tersedia di perangkat ini.",
/*74*/       "Tidak bisa menulis ke folder ini. Pilih folder lain.",
/*75*/       "Dibatalkan.",
/*76*/       "Gagal membuat folder."
        };
    }
}
