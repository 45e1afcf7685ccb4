/*
 * Runs SendDataPI2 on a daemon thread against an SFTP server started by SftpStandIn, which serves
 * hostDir to user pi with password secret. setUp builds a working folder with one date folder
 * holding two .gz files and a .csv, plus one empty date folder. It also points user.home at a
 * temporary home whose .ssh/known_hosts each test fills in, and tearDown restores user.home and
 * stops the server. The pusher gives no signal when it finishes, so runOnePass takes the removal
 * of the empty folder as the end of the first pass.
 */
package CALVOLIO;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import remotehost.SftpStandIn;

/**
 * Pushing .gz files over SFTP to the remote host's stand-in, and the clean-up.
 */
class SendDataPI2Test {

   @TempDir
   Path tmp;

   private SshServer host;
   private Path hostDir;
   private Path workDir;
   private Path dateDir;
   private Path emptyDir;
   private String userHome;

   @BeforeEach
   void setUp() throws Exception {
      hostDir = tmp.resolve("pi");
      // Port 0 lets the server pick a free port; host.getPort() passes the chosen one to
      // SendDataPI2.
      host = SftpStandIn.start(0, "pi", "secret", hostDir);
      workDir = Files.createDirectories(tmp.resolve("data"));
      dateDir = Files.createDirectories(workDir.resolve("2026_12_17"));
      emptyDir = Files.createDirectories(workDir.resolve("2026_12_16"));
      // Both .gz files begin with the gzip magic bytes 0x1f 0x8b, written as 31 and -117 in signed
      // bytes; the push test compares them byte for byte.
      Files.write(dateDir.resolve("a_data.csv.gz"), new byte[]{31, -117, 1, 2, 3});
      Files.write(dateDir.resolve("b_data.csv.gz"), new byte[]{31, -117, 4, 5});
      // A plain .csv that has to remain in the date folder after the pass.
      Files.writeString(dateDir.resolve("a_data.csv"), "line\r\n");
      Files.createDirectories(tmp.resolve("home/.ssh"));
      userHome = System.getProperty("user.home");
      // Redirects the home folder so that the known_hosts each test writes under tmp is the one
      // found under user.home.
      System.setProperty("user.home", tmp.resolve("home").toString());
   }

   @AfterEach
   void tearDown() throws Exception {
      System.setProperty("user.home", userHome);
      host.stop();
   }

   @Test
   void gzFilesArePushedThenCleanedUp() throws Exception {
      byte[] a = Files.readAllBytes(dateDir.resolve("a_data.csv.gz"));
      byte[] b = Files.readAllBytes(dateDir.resolve("b_data.csv.gz"));
      // Lists [localhost]:port with the server's own public key, so this server's host key is
      // known.
      Files.writeString(tmp.resolve("home/.ssh/known_hosts"), SftpStandIn.knownHostsLine(host) + "\n");

      runOnePass();

      assertArrayEquals(a, Files.readAllBytes(hostDir.resolve("a_data.csv.gz")));
      assertArrayEquals(b, Files.readAllBytes(hostDir.resolve("b_data.csv.gz")));
      assertEquals(2, hostDir.toFile().list().length);
      // Only the .csv is left in the date folder, so both .gz files were removed after the push.
      assertEquals("[a_data.csv]", Arrays.toString(dateDir.toFile().list()));
   }

   @Test
   void unknownHostKeySendsNothing() throws Exception {
      // With an empty known_hosts the server's key is unknown, so nothing is uploaded and the .gz
      // stays without a .sent file.
      Files.writeString(tmp.resolve("home/.ssh/known_hosts"), "");

      runOnePass();

      assertEquals(0, hostDir.toFile().list().length);
      assertTrue(Files.exists(dateDir.resolve("a_data.csv.gz")));
      assertFalse(Files.exists(dateDir.resolve("a_data.csv.gz.sent")));
   }

   @Test
   void sessionIsClosedWhenTheSftpChannelFails() throws Exception {
      // With no subsystem factories the server still accepts the login but has no SFTP subsystem
      // to open.
      host.setSubsystemFactories(Collections.emptyList());
      Files.writeString(tmp.resolve("home/.ssh/known_hosts"), SftpStandIn.knownHostsLine(host) + "\n");

      runOnePass();

      // The server may still list the session briefly, so the count is polled for up to five
      // seconds before the assertion.
      long deadline = System.currentTimeMillis() + 5000;
      while (!host.getActiveSessions().isEmpty() && System.currentTimeMillis() < deadline) {
         Thread.sleep(100);
      }
      assertEquals(0, host.getActiveSessions().size());
   }

   @Test
   void missingWorkingFolderKeepsThePushThreadRunning() throws Exception {
      // A working folder that doesn't exist must not end the thread; after waiting two seconds it
      // is still alive.
      Thread pusher = new Thread(new SendDataPI2(tmp.resolve("missing").toString(), "localhost", host.getPort(), "pi", "secret"));
      pusher.setDaemon(true);
      pusher.start();
      pusher.join(2000);
      assertTrue(pusher.isAlive());
   }

   /**
    * Runs SendDataPI2 as MultiClientServer does and waits (at most 30 s) for the
    * end of its first pass, which removes the empty date folder.
    */
   private void runOnePass() throws Exception {
      Thread pusher = new Thread(new SendDataPI2(workDir.toString(), "localhost", host.getPort(), "pi", "secret"));
      pusher.setDaemon(true);
      pusher.start();
      long deadline = System.currentTimeMillis() + 30000;
      // Polls every 100 ms for up to 30 seconds, and the assertion fails if the empty folder is
      // still there.
      while (Files.exists(emptyDir) && System.currentTimeMillis() < deadline) {
         Thread.sleep(100);
      }
      assertFalse(Files.exists(emptyDir));
   }
}
