/*
 * STAND-IN for the remote host (the Raspberry Pi's SSH server) that SendDataPI2
 * pushes the .gz files to. It is not part of the service: a small SFTP server on
 * localhost, built on Apache MINA SSHD, for the tests and for trying the push by hand.
 */
package remotehost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Collections;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * SFTP server on localhost that serves one folder to one user with one password.
 */
public final class SftpStandIn {

   private SftpStandIn() {
   }

   /**
    * Starts the server. Its EC 256 host key is kept in the file
    * {@code <folder>.hostkey}, so that a restart keeps the key.
    *
    * @param port Port to listen on, 0 for a free one.
    * @param user The one user let in.
    * @param password That user's password.
    * @param folder Folder served as the user's home, created if missing.
    * @return The started server.
    * @throws IOException If the folder or the port can't be had.
    */
   public static SshServer start(int port, String user, String password, Path folder) throws IOException {
      Path home = Files.createDirectories(folder).toAbsolutePath();
      SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(Paths.get(home + ".hostkey"));
      hostKey.setAlgorithm("EC");
      hostKey.setKeySize(256);
      SshServer server = SshServer.setUpDefaultServer();
      server.setHost("localhost");
      server.setPort(port);
      server.setKeyPairProvider(hostKey);
      server.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
      server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
      server.setFileSystemFactory(new VirtualFileSystemFactory(home));
      server.start();
      return server;
   }

   /**
    * The server's line for ~/.ssh/known_hosts.
    *
    * @param server A started server.
    * @return {@code [localhost]:PORT} followed by the host's public key.
    * @throws Exception If the host key can't be read.
    */
   public static String knownHostsLine(SshServer server) throws Exception {
      PublicKey key = server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
      return "[localhost]:" + server.getPort() + " " + PublicKeyEntry.toString(key);
   }

   /**
    * Starts the server and prints its known_hosts line.
    *
    * @param args PORT USER PASSWORD FOLDER
    * @throws Exception If the server can't start.
    */
   public static void main(String[] args) throws Exception {
      SshServer server = start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
      System.out.println(knownHostsLine(server));
      Thread.currentThread().join();
   }
}
