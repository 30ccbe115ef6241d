/**
 * Supplies the Vietnamese user-interface strings as a table indexed by message number, so each
 * position must hold the same message as in every other language table. The entries cover menu
 * labels, command names, prompts, settings choices, status and error messages, and the dialogs for
 * saving images.
 */
final class LangVi {

    /**
     * Builds a new array on every call, so a caller may keep or change the result without
     * affecting later calls.
     */
    static String[] data() {
        // The length of 77 fixes the valid indexes at 0 to 76; reading a higher index from the
        // returned array throws ArrayIndexOutOfBoundsException.
        String[] vi = new String[77];
        vi[0]=  "Menu RetroReddit";
        vi[1]=  "Subreddit";
        vi[2]=  "Tìm Subreddit";
        vi[3]=  "Tìm người dùng";
        vi[4]=  "Mở liên kết Reddit";
        vi[5]=  "Cài đặt";
        vi[6]=  "Xóa bộ nhớ/bộ đệm";
        vi[7]=  "Giới thiệu & Thông tin";
        vi[8]=  "Thoát";
        vi[9]=  "Quay lại";
        vi[10]= "Tìm";
        vi[11]= "Mở";
        vi[12]= "Lưu";
        vi[13]= "Menu";
        vi[14]= "Làm mới";
        vi[15]= "Sao chép URL";
        vi[16]= "Lưu ảnh";
        vi[17]= "Tiếp";
        vi[18]= "Hủy";
        vi[19]= "Lưu tại đây";
        vi[20]= "Thư mục mới";
        vi[21]= "Tạo";
        vi[22]= "Tìm nhóm theo từ khóa:";
        vi[23]= "Nhập tên người dùng:";
        vi[24]= "Dán URL:";
        vi[25]= "Tên thư mục:";
        vi[26]= "Ngôn ngữ";
        vi[27]= "Chế độ Canvas";
        vi[28]= "Active Canvas";
        // This mode name stays in English and is repeated word for word inside message 50, so
        // renaming it means editing both.
        vi[29]= "Off Canvas";
        vi[30]= "Cỡ chữ";
        vi[31]= "Nhỏ";
        vi[32]= "Vừa";
        vi[33]= "Lớn";
        vi[34]= "Màu giao diện";
        vi[35]= "Trắng";
        vi[36]= "Đen";
        vi[37]= "Xanh dương";
        vi[38]= "Tối ưu ảnh";
        vi[39]= "Tỷ lệ 100x100";
        vi[40]= "Tỷ lệ 50x50";
        vi[41]= "Tải ảnh";
        vi[42]= "Có";
        vi[43]= "Không";
        vi[44]= "Hiện bình luận";
        vi[45]= "Bộ đệm";
        vi[46]= "Đã xóa bộ đệm và bộ nhớ của ứng dụng.";
        // {0} marks where an argument is inserted; keep the braces intact when editing the text.
        vi[47]= "Đang tải trang {0}...";
        vi[48]= "Đang đọc dữ liệu...";
        vi[49]= "Lỗi HTTP: {0}";
        vi[50]= "Hết bộ nhớ. Hãy tắt ảnh hoặc dùng Off Canvas.";
        vi[51]= "Lỗi mạng.";
        vi[52]= "Không tìm thấy dữ liệu có thể đọc.";
        vi[53]= "<- Trang trước";
        vi[54]= "Trang sau ->";
        vi[55]= "Tải phần tiếp theo của bài đăng";
        vi[56]= "Lỗi";
        vi[57]= "Kết nối mạng thất bại.";
        vi[58]= "[Liên kết/Người dùng]";
        vi[59]= "Bình luận";
        vi[60]= "<- Bình luận trước";
        vi[61]= "Thêm bình luận ->";
        vi[62]= "Tải các bình luận tiếp theo";
        vi[63]= "Bản chuyển thể không chính thức cho máy tính đời cũ.\nÝ tưởng: Minh Tran, tạo bởi Claude AI Sonnet 5.5";
        vi[64]= "Đang tìm ảnh...";
        vi[65]= "Không tìm thấy ảnh trong bài đăng này.";
        vi[66]= "Chọn ảnh để lưu";
        vi[67]= "Chọn thư mục";
        vi[68]= "Chọn bộ nhớ";
        vi[69]= ".. (lên)";
        vi[70]= "Thư mục ảnh";
        // There are two arguments, {0} before {1}, so the argument order matters to whatever
        // formats this message.
        vi[71]= "Đang lưu {0}/{1}";
        vi[72]= "Đã lưu {0}/{1} ảnh vào:\n{2}";
        vi[73]= "Thiết bị này không hỗ trợ truy cập tệp.";
        vi[74]= "Không ghi được vào thư mục này. Hãy chọn thư mục khác.";
        vi[75]= "Đã hủy.";
        vi[76]= "Không tạo được thư mục.";
        return vi;
    }
}
