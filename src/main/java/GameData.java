import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the goods tables as static state filled by load(); callers read the arrays directly after
 * it has run.
 */
public final class GameData {

  /**
   * Each table is jagged: one inner array per row, sized as that row's count times the table's
   * column count, with values stored row by row.
   */
  public static String[][] names;
  public static short[][] prices;
  public static short[][] stocks;
  public static String[][] descriptions;

  private static byte nameColumns;
  public static byte priceColumns;
  public static byte stockColumns;
  private static byte descColumns;

  /**
   * Reads four sections in a fixed order: names, prices, stocks, descriptions. Each section has a
   * logged label, a skipped string, a column-count byte, a row count, one count per row, a skipped
   * short, and then the values. The order of reads must match the stream exactly.
   */
  public static void load() {
    DataInputStream stream = null;
    try {
      stream = Game.openStream("goods");
      DataInputStream stream2 = stream;

      // If no stream is returned, nothing is read and every table keeps its previous contents.
      if (stream2 != null) {
        System.out.println(
                new StringBuffer().append("loadGoodsData >>").append(stream2.readUTF()).toString());

        // A single byte after the header is read and discarded.
        stream2.readByte();

        System.out.println(
                new StringBuffer().append("loadGoodsData >>").append(stream2.readUTF()).toString());

        stream2.readUTF();
        nameColumns = (byte) stream2.readByte();
        names = new String[stream2.readShort()][];
        for (int i = 0; i < names.length; i++) {
          // For example, a row count of 3 with nameColumns 2 gives 6 strings for that row.
          names[i] = new String[(stream2.readShort() * nameColumns)];
        }

        // This short is read and ignored before the values begin.
        stream2.readShort();
        for (int i = 0; i < names.length; i++) {
          for (int j = 0; j < names[i].length; j++) {
            names[i][j] = stream2.readUTF();
          }

        }

        System.out.println(
                new StringBuffer().append("loadGoodsData >>").append(stream2.readUTF()).toString());

        stream2.readUTF();
        priceColumns = (byte) stream2.readByte();
        prices = new short[stream2.readShort()][];
        for (int i = 0; i < prices.length; i++) {
          // The column count is read as a byte, so a negative value would give a negative array
          // size and end loading through the catch.
          prices[i] = new short[(stream2.readShort() * priceColumns)];
        }

        stream2.readShort();
        for (int i = 0; i < prices.length; i++) {
          for (int j = 0; j < prices[i].length; j++) {
            prices[i][j] = stream2.readShort();
          }

        }

        System.out.println(
                new StringBuffer().append("loadGoodsData >>").append(stream2.readUTF()).toString());

        stream2.readUTF();
        stockColumns = (byte) stream2.readByte();
        stocks = new short[stream2.readShort()][];
        for (int i = 0; i < stocks.length; i++) {
          stocks[i] = new short[(stream2.readShort() * stockColumns)];
        }

        stream2.readShort();
        for (int i = 0; i < stocks.length; i++) {
          for (int j = 0; j < stocks[i].length; j++) {
            stocks[i][j] = stream2.readShort();
          }

        }

        System.out.println(
                new StringBuffer().append("loadGoodsData >>").append(stream2.readUTF()).toString());

        stream2.readUTF();
        descColumns = (byte) stream2.readByte();
        descriptions = new String[stream2.readShort()][];
        for (int i = 0; i < descriptions.length; i++) {
          descriptions[i] = new String[(stream2.readShort() * descColumns)];
        }

        stream2.readShort();
        for (int i = 0; i < descriptions.length; i++) {
          for (int j = 0; j < descriptions[i].length; j++) {
            descriptions[i][j] = stream2.readUTF();
          }

        }

        System.out.println("loadGoodsData >> OVER");
      }

    } catch (Exception exception) {
      // A truncated stream ends here, for example with an EOF. Tables finished before the failure
      // stay assigned, and the table being filled may be partly empty.
      exception.printStackTrace();
    } finally {
      // The stream is closed whether reading succeeded or failed.
      try {
        if (stream != null) {
          stream.close();
        }

      } catch (IOException exception) {
        exception.printStackTrace();
      }
    }
  }
}
