package CALVOLIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Receiving briefcase packets through ServerThread and HiloSocket.
 */
class HiloSocketTest {

   /** Header and records shared by the packets: BT, MT=5, a full device identifier record of 9 bytes. */
   private static final int[] DEVICE = {0x01, 0x05, 0x89, 0x01, 0x06, 0x01, 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f};

   /** Full sensor record of 13 bytes: time 100, fields 0 (float 21.5) and 8 (byte 55). */
   private static final int[] SENSOR = {0x8d, 0x01, 0x01, 100, 0, 0, 0, 0x01, 0x01, 0x00, 0x00, 0xac, 0x41, 55};

   @TempDir
   Path dir;

   /** Milliseconds the client waits after connecting before it sends. */
   private long delay;

   @Test
   void packetIsDecodedIntoCsvAndGzip() throws Exception {
      // Reconstructed record of 13 bytes: time byte 2 becomes 110, byte 12 becomes 0x7d (sent escaped).
      long before = System.currentTimeMillis() / 1000L;
      String[] lines = send(concat(DEVICE, SENSOR, new int[]{13, 0x04, 0x10, 110, 0x7d, 0x5d, 0x7e}));
      long after = System.currentTimeMillis() / 1000L;

      assertEquals(2, lines.length);
      String[] first = lines[0].split(",", 5);
      String[] second = lines[1].split(",", 5);
      assertEquals("SPF_environment_sensor", first[0]);
      assertEquals("Briefcase1", first[1]);
      assertEquals("0a:1b:2c:3d:4e:5f", first[2]);
      assertEquals("\"[0, 11]\",\"[21.5, 55.0]\"", first[4]);
      assertEquals("0a:1b:2c:3d:4e:5f", second[2]);
      assertEquals("\"[0, 11]\",\"[21.5, 125.0]\"", second[4]);
      long last = Long.parseLong(second[3]);
      assertTrue(last >= before && last <= after);
      assertEquals(last - 10, Long.parseLong(first[3]));
   }

   @Test
   void packetSentLateIsStillRead() throws Exception {
      delay = 500;
      assertEquals(1, send(concat(DEVICE, SENSOR, new int[]{0x7e})).length);
   }

   @Test
   void reconstructedRecordIsTheBaseForTheNext() throws Exception {
      // The first rebuilt record sets byte 12 to 99; the second changes only the time.
      String[] lines = send(concat(DEVICE, SENSOR, new int[]{13, 0x04, 0x10, 110, 99, 13, 0x04, 0x00, 120, 0x7e}));
      assertEquals(3, lines.length);
      assertTrue(lines[2].endsWith(",\"[0, 11]\",\"[21.5, 99.0]\""), lines[2]);
   }

   @Test
   void signedByteAndShortFieldsAreRead() throws Exception {
      // Fields 6 (b = -2), 8 (B = 55) and 13 (H = 0x0102).
      String[] lines = send(concat(DEVICE, new int[]{0x8c, 0x01, 0x01, 100, 0, 0, 0, 0x40, 0x21, 0xfe, 55, 0x02, 0x01, 0x7e}));
      assertTrue(lines[0].endsWith(",\"[10, 11, 16]\",\"[-2.0, 55.0, 258.0]\""), lines[0]);
   }

   @Test
   void readOfSixBytesOrFewerWritesNothing() throws Exception {
      exchange(new int[]{0x01, 0x05, 0x89, 0x01, 0x06, 0x7e});
      assertEquals(0, dir.toFile().list().length);
   }

   @Test
   void reconstructedRecordPastTheEndKeepsRecordsBefore() throws Exception {
      String[] lines = send(concat(DEVICE, SENSOR, new int[]{13, 0x04, 0x10, 110, 0x7e}));
      assertEquals(1, lines.length);
      assertTrue(lines[0].endsWith(",\"[0, 11]\",\"[21.5, 55.0]\""));
   }

   @Test
   void singleFeedIsWrittenWithoutQuotes() throws Exception {
      String[] lines = send(concat(DEVICE, new int[]{0x8c, 0x01, 0x01, 100, 0, 0, 0, 0x01, 0x00, 0x00, 0x00, 0xac, 0x41, 0x7e}));
      assertEquals(1, lines.length);
      assertTrue(lines[0].endsWith(",[0],[21.5]"), lines[0]);
   }

   /**
    * Sends a packet and returns the CRLF lines of the .csv.gz written for it.
    */
   private String[] send(int[] packet) throws Exception {
      exchange(packet);
      File dateDir = new File(dir.toFile(), new SimpleDateFormat("yyyy_MM_dd").format(new Date()));
      File[] gz = dateDir.listFiles((d, name) -> name.endsWith("_Briefcase1_data.csv.gz"));
      assertEquals(1, gz.length);
      try (InputStream in = new GZIPInputStream(new FileInputStream(gz[0]))) {
         String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
         assertTrue(text.endsWith("\r\n"));
         return text.split("\r\n");
      }
   }

   /**
    * Starts a server on a free port, sends the bytes as a briefcase would and
    * waits (at most ten seconds) until the server has processed them and closed
    * the connection.
    */
   private void exchange(int[] packet) throws Exception {
      int port;
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      Thread server = new Thread(new ServerThread(port, dir.toString(), "Briefcase1"));
      server.setDaemon(true);
      server.start();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int b : packet) {
         bytes.write(b);
      }
      try (Socket socket = MultiClientServerTest.connect(InetAddress.getLocalHost(), port)) {
         socket.setSoTimeout(10000);
         Thread.sleep(delay);
         socket.getOutputStream().write(bytes.toByteArray());
         assertEquals(-1, socket.getInputStream().read());
      }
   }

   private static int[] concat(int[]... parts) {
      return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray();
   }
}
