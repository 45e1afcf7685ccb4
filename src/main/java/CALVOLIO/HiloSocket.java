/*
 * Handles one client connection per thread: it reads a single escaped packet from the socket,
 * removes the escape bytes, and turns a record-store message into a timestamped CSV file plus a
 * gzip copy in a per-day directory. run feeds unescape and then process. process calls read_packet
 * to split the packet into records, read_packet_uid for the device identifier, and
 * read_packet_sensordata for each data record's field values. The output directory and device name
 * are static fields that every constructor call writes, so all instances share the values passed
 * most recently. The .gz files left beside the CSV are what SendDataPI2 later uploads.
 */
package CALVOLIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

/**
 *
 * This class processes requests from a connected socket request
 */
class HiloSocket extends Thread {
   /**
    * Record Store Data message type.
    */
   private static final int MT_RECORDSTORE_DATA = 5;

   /**
    * Device Identifier message type.
    */
   private static final int MT_DEVICE_IDENTIFIER = 6;

   /**
    * 802.11 MAC address identifier type.
    */
   private static final int ID_TYPE_BIN_MAC_80211 = 1;

   /**
    * Main data message type.
    */
   private static final int MT_SENSOR_DATA = 1;

   /**
    * Special purpose field bitmask.
    */
   private static final int SPF_field_bitmask[] = {0, 1, 2, 3, 4, 4, 4, 5, 5, 5, 6, 8, 9, 10, 11, 12, 13};

   /**
    * Base directory for the per-day output folders. It is static, so each new connection
    * overwrites it for every thread.
    */
   private static String dirPath;
    /**
    * Special purpose field types.
    */
   private static final String SPF_field_types[] = {"f", "f", "f", "f", "f", "f", "f", "f", "f", "f", "b", "B", "B", "B",
      "B", "B", "H"};
   /**
    * Device name used in every CSV row and in the file name. It is shared and overwritten in the
    * same way as dirPath.
    */
   private static String BriefcaseName;

   /**
    * Fetch logger.
    */
   private static final Logger fLogger = Logger.getLogger(MultiClientServer.class.getPackage().getName());

   /**
    * Escape sequence processing.
    *
    * It implements decoding of escaped packet passing over a potentially
    * incompatible character link.
    *
    * @param codes Encoded packet codes.
    * @return Decoded packet codes.
    */
   private static int[] unescape(int[] codes) {
      //Strip 0x7d bytes and toggle bit 0x20 of each next byte after it
      int[] ret = new int[codes.length];
      // escapenext marks that the previous byte was 125 (0x7d), and count tallies those escape
      // bytes, because j ends at codes.length - count. Example: {1, 125, 0x5e, 2} gives ret {1,
      // 0x7e, 2} with count 1.
      boolean escapenext = false;
      int count = 0;
      int j = 0;
      for (int i = 0; i < codes.length; i++) {
         if (codes[i] == 125) {
            escapenext = true;
            count += 1;
         } else {
            if (escapenext) {
               ret[j] = (codes[i] ^ 0x20);
               escapenext = false;
            } else {
               ret[j] = codes[i];
            }
            j += 1;
         }
      }
      // The tail of ret past j is never written, so it is cut off here. A trailing 125 with
      // nothing after it is simply dropped.
      ret = Arrays.copyOfRange(ret, 0, ret.length - count);
      return ret;
   }

   /**
    * Message processing.
    *
    * @param msgs Message codes.
    */
   private static void process(int[] msgs) {

      //Write to log data and write to csv file

      DateFormat dateformat = new SimpleDateFormat("yyyy_MM_dd");
      // A single Date drives both the day directory and the file name, so the file always lands in
      // the folder matching its own timestamp.
      Date date = new Date();
      String dateDir = dateformat.format(date);

      File maindir = new File(dirPath + "//" + dateDir);

      // mkdir creates only the day folder, not any missing parent above it.
      if (!maindir.exists()) {
         maindir.mkdir();
      }
      DateFormat datetimeformat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
      FileWriter writer = null;
      File sensorfile = null;
      try {
         // The file name is the date-time to the second, then the device name, then _data.csv. Two
         // packets processed in the same second under the same device name map to the same file,
         // and FileWriter then replaces its contents.
         String datetimefile = datetimeformat.format(date) + "_" + BriefcaseName;
         sensorfile = new File(dirPath + "//" + dateDir + "//" + datetimefile + "_" + "data.csv");
         try {
            //create a new file
            sensorfile.createNewFile();
         } catch (IOException ex) {
            fLogger.log(Level.SEVERE, "Exception: {0}", ex);
         }
         // A failure of createNewFile is only logged, because opening the FileWriter creates or
         // truncates the file anyway. Only a failure here aborts processing.
         writer = new FileWriter(sensorfile);
      } catch (IOException ex) {
         fLogger.log(Level.SEVERE, "Exception: {0}", ex);
         return;
      }
      fLogger.info("Abou to decode messages");
      StringBuilder builder = new StringBuilder();
      // read_packet returns null unless the packet is a record-store message. In that case the
      // empty CSV is still written and zipped.
      ArrayList<int[]> finalrecords = read_packet(msgs);
      Calendar cal = Calendar.getInstance();
      // Unix seconds now. This is the default for offset and timestamp when no sensor data record
      // carries a time.
      long currentTime = cal.getTimeInMillis() / 1000L;
      long offset = currentTime;
      long timestamp = currentTime;

      if (finalrecords != null) {
         // Scans backward for the last sensor data record of at least 8 codes, so the newest
         // device time is pinned to now: offset = now - deviceTime. Codes 2..5 form a
         // little-endian signed int; for example, now 1000 and a last time of 50 give offset 950.
         for (int m = finalrecords.size() - 1; m >= 0; m--) {
            int[] temp_record = finalrecords.get(m);
            if (temp_record.length >= 8) {   //Record must contain full data packet
               int type = temp_record[1];
               if (type == MT_SENSOR_DATA) {
                  byte[] timeoff = new byte[4];
                  for (int t = 0; t < 4; t++) {
                     timeoff[t] = (byte) temp_record[t + 2];
                  }
                  long time = ByteBuffer.wrap(timeoff).order(ByteOrder.LITTLE_ENDIAN).getInt();
                  offset = currentTime - time;
                  break;
               }
            }
         }
      }

      if (finalrecords != null) {
         // If several identifier records appear, the last one wins. With none, the empty string is
         // used; a non-MAC identifier yields null, which StringBuilder writes as the text null.
         String device_uid = "";
         //Check for UID in packet
         for (int m = 0; m < finalrecords.size(); m++) {
            int[] temp_record = finalrecords.get(m);
            // Checking record length
            if (temp_record.length >= 2) {
               int type = temp_record[1];
               // Process ID type "Device Identifier" message
               if (type == MT_DEVICE_IDENTIFIER) {
                  device_uid = read_packet_uid(temp_record);
               }
            }
         }

         for (int m = 0; m < finalrecords.size(); m++) {
            int[] temp_record = finalrecords.get(m);
//          Checking record length
            if (temp_record.length >= 2) {
               int type = temp_record[1];
//          Process "Main Data Message"
               if (type == MT_SENSOR_DATA) {
                  // feeddata holds two parallel lists: the feed indexes and their decoded values.
                  Object feeddata[] = read_packet_sensordata(temp_record);
                  //Process timestamp
                  if (temp_record.length >= 8) {   //Record must contain full data packet
                     byte[] timeoff = new byte[4];
                     for (int t = 0; t < 4; t++) {
                        timeoff[t] = (byte) temp_record[t + 2];
                     }
                     long time = ByteBuffer.wrap(timeoff).order(ByteOrder.LITTLE_ENDIAN).getInt();
                     // Every record's device time is shifted by the same offset. With offset 950,
                     // a record stamped 40 gets timestamp 990.
                     timestamp = offset + time;
                  }

                  ArrayList<Integer> feedids = (ArrayList<Integer>) feeddata[0];
                  ArrayList<Float> feedvalues = (ArrayList<Float>) feeddata[1];

                  fLogger.log(Level.INFO, "Data recorded from sensor: {0}{1}{2}", new Object[]{timestamp, feedids, feedvalues});
                  // ArrayList.toString puts commas between items, so with more than one feed the
                  // lists are quoted to stay in one CSV column. A single feed prints unquoted,
                  // such as [0] and [21.5]. The columns are: fixed tag, device name, uid,
                  // timestamp, ids, values.
                  if (feedids.size() > 1) {
                     builder.append("SPF_environment_sensor").append(',').append(BriefcaseName).append(',')
                             .append(device_uid).append(',').append(timestamp)
                             .append(',').append("\"").append(feedids).append("\"")
                             .append(',').append("\"").append(feedvalues).append("\"");
                  } else {
                     builder.append("SPF_environment_sensor").append(',').append(BriefcaseName).append(',')
                             .append(device_uid).append(',').append(timestamp)
                             .append(',').append(feedids)
                             .append(',').append(feedvalues);
                  }
                  // Rows end with CRLF.
                  builder.append('\r');
                  builder.append('\n');
               }
            }
         }
      }
      try {
         // All rows are built in memory and written in one call, so the file is complete before it
         // is gzipped below.
         writer.write(builder.toString());
         writer.close();
      } catch (IOException ex) {
         fLogger.log(Level.SEVERE, "Exception: {0}", ex);
      }

      String source_filepath = sensorfile.getPath();
      // The .gz copy sits next to the CSV in the day directory, and the CSV itself is kept.
      String destinaton_zip_filepath = source_filepath + ".gz";

      byte[] buffer = new byte[1024];

      try {

         FileOutputStream fileOutputStream = new FileOutputStream(destinaton_zip_filepath);

         GZIPOutputStream gzipOuputStream = new GZIPOutputStream(fileOutputStream);

         FileInputStream fileInput = new FileInputStream(source_filepath);

         int bytes_read;

         // read returns -1 at end of file, which ends the loop. Each chunk is at most 1024 bytes.
         while ((bytes_read = fileInput.read(buffer)) > 0) {
            gzipOuputStream.write(buffer, 0, bytes_read);
         }

         fileInput.close();

         // finish flushes the remaining compressed data and the gzip trailer before the stream is
         // closed.
         gzipOuputStream.finish();
         gzipOuputStream.close();

      } catch (IOException ex) {
         fLogger.log(Level.SEVERE, "Exception: {0}", ex);
      }

   }

   /**
    * Record Store Data packet processing method.
    *
    * @param data Packet data word codes.
    * @return List of records read.
    */
   private static ArrayList<int[]> read_packet(int[] data) {
      // data[1] is the message type. The first two codes are dropped so that i indexes the record
      // stream.
      int MT = data[1];
      data = Arrays.copyOfRange(data, 2, data.length);
      if (MT == MT_RECORDSTORE_DATA) {
         ArrayList<int[]> records_list = new ArrayList<>();
         // Keyed by record length as a string, because a delta record copies bytes only from the
         // most recent record of the same length.
         HashMap<String, int[]> records_type = new HashMap<>();  //HashMap to hold the last record of each length
         //Records Store Data Message

         int i = 0;
         while (i < data.length) {
            int chb = data[i];
            // High bit set: the low 7 bits give the length and the record follows verbatim, so
            // 0x83 means 3 bytes. If the packet ends early, copyOfRange pads the record with
            // zeros.
            if ((chb & 0x80) != 0) {   //One byte "record-in-full" header
               int plen = chb & 0x7f;
               int[] temprecord = Arrays.copyOfRange(data, i + 1, i + 1 + plen);
               //Update records of this type
               records_type.put(String.valueOf(plen), temprecord);
               records_list.add(temprecord);
               i = i + 1 + plen;
            } else {   //Reconstructed records
               // High bit clear: the header is the length, followed by ceil(plen/8) bitmask bytes
               // (lowest bit first), then one data byte per set bit. Example: plen 10 needs 2 mask
               // bytes; mask 0x05, 0x00 takes bytes 0 and 2 from the packet and the rest from the
               // previous record of length 10.
               int plen = chb;
               int[] temprecord = new int[plen];
               int count = 0;
               int db; //pointer to data provided in packet, for every index b
               //Read the bitmask
               int nDiff = (plen + 7) / 8;
               db = i + 1 + nDiff; //pointer to the data portions in record
               boolean packet = true;
               for (int bitIndex = 0; bitIndex < plen; bitIndex++) {
                  // Bit bitIndex%8 of mask byte bitIndex/8 selects a new byte when set, or a
                  // carried-over byte when clear.
                  if ((data[i + 1 + bitIndex / 8] & (1 << (bitIndex % 8))) != 0) {
                     if (db >= data.length) {
                        fLogger.severe("Got out of bounds! wrong packet received");
                        packet = false;
                        break;
                     }
                     temprecord[count] = data[db];
                     count++;
                     db++;
                  } else {
                     if (records_type.containsKey(String.valueOf(plen))) {
                        int[] previousrecord = records_type.get(String.valueOf(plen));
                        temprecord[count] = previousrecord[bitIndex];
                        count++;
                     } else {
                        // With no earlier record of this length, bytes that were not sent default
                        // to 0xFF.
                        temprecord[count] = 0xFF;
                        count++;
                     }
                  }
               }
               if (packet == true) {
                  records_type.put(String.valueOf(plen), temprecord);
                  records_list.add(temprecord);
               } else {
                  // If the data runs out, the records decoded so far are returned and the rest of
                  // the packet is ignored.
                  return records_list;
               }
               // db now points past the consumed data bytes, which is the next record header.
               i = db;
            }
         }

         return records_list;
      }
      // Any other message type yields null.
      return null;
   }

   /**
    * ID Type packet processing method.
    *
    * @param data Packet data word codes.
    * @return Device unique identifier.
    */
   private static String read_packet_uid(int[] data) {
      // After two codes are stripped, data[0] is the identifier type and the remaining codes are
      // the identifier bytes.
      data = Arrays.copyOfRange(data, 2, data.length);
      String uid = null;
      int idtype = data[0];
      // Only type 1, inside the 0..63 range, produces a string. Every other type returns null.
      if (((idtype >= 0) & (idtype <= 63))) {
         if (idtype == ID_TYPE_BIN_MAC_80211) {
            String[] id = new String[data.length - 1];
            for (int t = 0; t < data.length - 1; t++) {
               id[t] = Integer.toHexString(data[t + 1]);
               // Single hex digits are zero-padded, so bytes {0x0a, 0xff, 0x3} give 0a:ff:03.
               if (id[t].length() == 1) {
                  id[t] = "0" + id[t];
               }
            }
            uid = String.join(":", id);
            fLogger.log(Level.INFO, "UID: {0}", uid);
         }
      }
      return uid;
   }

   /**
    * Main data packet processing method.
    *
    * @param data Packet data word codes.
    * @return List of values read.
    */
   private static Object[] read_packet_sensordata(int[] data) {
      data = Arrays.copyOfRange(data, 6, data.length); //Strip the BT, MT, 4 Timestamp bytes
      byte field1 = (byte) data[0];
      byte field2 = (byte) data[1];
      // The two codes after the timestamp form a little-endian 16-bit field mask. For example,
      // 0x11, 0x00 gives 0x0011, which sets bits 0 and 4.
      int fields = ((field2 & 0xff) << 8) | (field1 & 0xff);
      data = Arrays.copyOfRange(data, 2, data.length); //Strip the two bytes for fields bitmask
      int feedidx = 0;
      ArrayList<Integer> feedidxfound = new ArrayList<>();
      ArrayList<Float> feedvalsfound = new ArrayList<>();

      // Only bits 0 to 14 are examined. For each set bit, every consecutive SPF_field_bitmask
      // entry equal to that bit is decoded in table order using the matching SPF_field_types code.
      // With mask 0x0011, bit 0 reads entry 0 (4 bytes) and bit 4 reads entries 4, 5 and 6 (12
      // bytes).
      for (int b = 0; b < 15; b++) {
         if ((fields & (1 << b)) != 0) {
            // Feed this field
            while (feedidx < SPF_field_bitmask.length) {
               // feedidx only moves forward, which relies on the table being ordered by bit. A set
               // bit absent from the table advances feedidx to the end, so later bits decode
               // nothing.
               if (SPF_field_bitmask[feedidx] != b) {
                  feedidx += 1;
                  continue;
               }

               while ((feedidx < SPF_field_bitmask.length) && (SPF_field_bitmask[feedidx] == b)) {
                  feedidxfound.add(feedidx);
                  String type = SPF_field_types[feedidx];
                  int type_size = 0;
                  // f is a 4-byte little-endian IEEE float.
                  if (type.equals("f")) {
                     type_size = 4;
                     int[] sensordata = Arrays.copyOfRange(data, 0, type_size);
                     data = Arrays.copyOfRange(data, type_size, data.length);
                     byte[] byte1 = new byte[type_size];
                     for (int t = 0; t < type_size; t++) {
                        byte1[t] = (byte) sensordata[t];
                     }
                     float f = ByteBuffer.wrap(byte1).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                     feedvalsfound.add(f);
                  } else if (type.equals("B")) {
                     type_size = 1;
                     float sensordata = data[0];
                     data = Arrays.copyOfRange(data, type_size, data.length);
                     feedvalsfound.add(sensordata);
                  } else if (type.equals("b")) {
                     type_size = 1;
                     float sensordata = (byte) data[0];
                     data = Arrays.copyOfRange(data, type_size, data.length);
                     feedvalsfound.add(sensordata);
                  } else if (type.equals("H")) {
                     type_size = 2;
                     float sensordata = data[0] | (data[1] << 8);
                     data = Arrays.copyOfRange(data, type_size, data.length);
                     feedvalsfound.add(sensordata);
                  }
                  feedidx += 1;
               }
               break;
            }
         }
      }

      // Index 0 holds the feed indexes and index 1 the values, in the same order.
      Object result[] = new Object[2];  //To return both arraylists
      result[0] = feedidxfound;
      result[1] = feedvalsfound;
      return result;
   }

   /**
    * Reader over the client socket input.
    */
   private BufferedReader inputbuffer = null;

   /**
    * End point of a data link between server and its client.
    */
   private final Socket clientsocket;

   /**
    * Constructor for initializing connection thread on establishing of physical
    * connection with client. The thread's run() receives and processes the data.
    *
    * @param clientSocket End point of a data link between server and its
    * client.
    */
   HiloSocket(final Socket clientSocket, String SFTPWORKINGDIR, String BriefcaseName) {
      // Also sets the static dirPath and BriefcaseName shared by every instance, so a later
      // connection changes them for earlier threads that are still running.
      this.clientsocket = clientSocket;
      dirPath = SFTPWORKINGDIR;
      HiloSocket.BriefcaseName = BriefcaseName;
      fLogger.log(Level.INFO, "Client IP:{0}",clientSocket.getInetAddress().getHostAddress());
      fLogger.log(Level.INFO, "Client Name:{0}", clientSocket.getInetAddress().getHostName());
   }

   /**
    * Receives the client's packet, unescapes and processes it, then closes the
    * connection.
    */
   @Override
   public void run() {
      try {
         // ISO-8859-1 maps each byte to one char of the same value, 0..255, so the chars can be
         // copied straight into int codes.
         inputbuffer = new BufferedReader(new InputStreamReader(clientsocket.getInputStream(), StandardCharsets.ISO_8859_1));
      } catch (IOException ex) {
         System.out.println("Exception is" + ex);
         fLogger.log(Level.SEVERE, "Exception: {0}", ex);
      }
      try {
         fLogger.info("Waiting for data.........");
         // Waits 200 ms before the first read, so that one read of up to 512 chars can pick up
         // more of the packet.
         Thread.sleep(200);
         do {
            char[] chars = new char[512];
            // A single read takes at most 512 chars. Reads of 6 chars or fewer are skipped, and
            // the last char read is dropped before unescaping.
            int read = inputbuffer.read(chars);
            System.out.println(read);
            if (read > 6) {
               int[] codes = new int[read - 1];
               for (int j = 0; j < read - 1; j++) {
                  codes[j] = chars[j];
               }
               if (codes != null) {
                    //Perform unescaping
                  codes = unescape(codes);
                  //Process the packet
                  fLogger.log(Level.INFO, "Data to be processed: {0}", Arrays.toString(codes));
                  // Only the first read longer than 6 chars is processed, and break then leaves
                  // the loop. Otherwise the loop repeats only while more input is ready.
                  process(codes);
                  break;
               } else {
                  inputbuffer.close();
                  clientsocket.close();
               }
            }
         } while (inputbuffer.ready());

      } catch (IOException | InterruptedException ex) {
         fLogger.log(Level.SEVERE, "Exception: {0}", ex);
      } finally {
         // The reader and the socket are closed here whatever happened above.
         try {
            inputbuffer.close();
            clientsocket.close();
         } catch (IOException ex) {
            fLogger.log(Level.SEVERE, "Exception: {0}", ex);
         }
      }
   }

}
