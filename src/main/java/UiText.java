/*
 * Creates the shared fonts and text metrics once, at class load, and holds the help strings; other
 * code reads these finals.
 */
import javax.microedition.lcdui.Font;

public final class UiText {

	public static final Font smallFont;
	public static final Font boldFont;
	public static final Font titleFont;
	public static final int fontHeight;
	private static final int baseline;
	public static final int baselineOffset;
	public static final String[] helpTexts; // help table strings

	static {
		// Font.getFont takes face, style and size: system plain small here, then system bold
		// medium, then proportional bold large.
		smallFont = Font.getFont(0, 0, 8);
		boldFont = Font.getFont(0, 1, 0);
		titleFont = Font.getFont(64, 1, 16);
		final int[] layout = { 0, 0, 0, 240, 320 };
		fontHeight = UiText.smallFont.getHeight() - 1;
		UiText.smallFont.stringWidth("Wide");
		baseline = UiText.smallFont.getBaselinePosition();
		// Distance from a vertical centre to the baseline: a 13-pixel font with baseline 11 gives
		// fontHeight 12 and 11 - 6 = 5.
		baselineOffset = baseline - (UiText.fontHeight >> 1);
		final String[] m3;
		m3 = new String[] { "Bước vào con sông", "Re-dấu hiệu cuộc chiến", "MinhKhoa", "Trợ giúp",
				"Sự sống lại của cuộc sống Quốc gia" };
		helpTexts = new String[] {
				"Khi bị thương hãy đến một nơi kín đáo sẽ sớm được khôi phục.",
				"Bấm phím \"0\" để chuyển đổi các mục tiêu bắn.",
				"Pistol phí thiệt hại gấp đôi.",
				"Bấm \"#\" để chuyển vũ khí.",
				"Báo chí \"*\" để thay thế các clip.",
				"Double-click vào phím mũi tên \"có thể cuộn.",
				"Đóng hộp, kích đúp vào các phím mũi tên có thể được leo lên một chiếc hộp .",
				"Không phải tất cả các hộp này có thể trèo lên hoặc đẩy.",
				"Gần hộp, nhấn \"5\" để đẩy các hộp." };
	}
}
