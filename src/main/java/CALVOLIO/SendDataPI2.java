/*
 * Runs forever on its own thread, uploading the gzip files written into dated subdirectories of
 * the working directory to a remote host over SFTP. It then deletes files already sent and empty
 * directories. Each cycle runs sendDataFiles on a fresh single-thread executor with a 300-second
 * limit, then runs cleanupfiles and cleanupdirs at most once per 300 seconds, then sleeps 30
 * seconds. A file is renamed from .gz to .gz.sent only after its upload and remote rename succeed,
 * and cleanupfiles deletes only .sent files, so an unsent file waits for the next cycle.
 */
package CALVOLIO;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class sends data packet to external device
 */
public class SendDataPI2 implements Runnable {

   /**
    * Connection settings, copied in once by the constructor.
    */
   private final String SFTPWORKINGDIR;
    private final String SFTPHOST;
    private final int SFTPPORT;
    private final String SFTPUSER;
    private final String SFTPPASS;

   /**
    * Application logger.
    */
   private static final Logger fLogger = Logger.getLogger(MultiClientServer.class.getPackage().getName());

    SendDataPI2(String SFTPWORKINGDIR, String SFTPHOST, int SFTPPORT, String SFTPUSER, String SFTPPASS) {
        this.SFTPWORKINGDIR = SFTPWORKINGDIR;
        this.SFTPHOST = SFTPHOST;
        this.SFTPPORT = SFTPPORT;
        this.SFTPUSER = SFTPUSER;
        this.SFTPPASS = SFTPPASS;
    }

   @Override
   public void run() {
       fLogger.info("Starting New Thread for pushing data to PI");
      // Both start at 0, so the first cycle always cleans up.
      long cleanuptime = 0;
      long cleanupdirtime = 0;
      while (true) {
         ExecutorService executor = Executors.newSingleThreadExecutor();
         Callable<Object> task = new Callable<Object>() {
            @Override
            public Object call() {
               return sendDataFiles();
            }
         };

         Future<Object> future = executor.submit(task);
         try {
            // Waits up to 300 s. On timeout, shutdownNow interrupts the upload thread and the loop
            // still goes on to cleanup.
            future.get(300, TimeUnit.SECONDS);
         } catch (TimeoutException | InterruptedException | ExecutionException ex) {
            fLogger.log(Level.SEVERE, "Exception came in sending files: {0}", ex);
         } finally {
            if (!executor.isShutdown()) {
               executor.shutdownNow();
            }
         }
         // Seconds since the epoch, compared against the last cleanup times.
         Calendar calen = Calendar.getInstance();
         long Ctime = calen.getTimeInMillis() / 1000L;
         //Clean Up Old files
         if (Ctime - cleanuptime > 300) {
            cleanuptime = Ctime;
            fLogger.info("Time to clean-up unrequired files....");
            cleanupfiles();
         }
         //Clean Up empty date directories
         if (Ctime - cleanupdirtime > 300) {
            cleanupdirtime = Ctime;
            fLogger.info("Time to clean-up empty directories....");
            cleanupdirs();
         }
         try {
            // 30 s between cycles. An interrupt is only logged, and the loop keeps running.
            Thread.sleep(30000);
         } catch (InterruptedException ex) {
            fLogger.log(Level.SEVERE, "Exception: {0}", ex);
         }
      }
   }

   /**
    * Sending data to remote host.
    *
    * @return nothing.
    */
   private Object sendDataFiles() {
      
     // Each subdirectory is one day folder, as created by HiloSocket for its CSV output.
     File[] directories = new File(SFTPWORKINGDIR).listFiles(File::isDirectory);
       
       for(int i=0;i<directories.length;i++){
           File[] fList = directories[i].listFiles(new FilenameFilter() {
               @Override
               public boolean accept(File dir,String name){
                   // Only .gz files qualify, so files already renamed to .sent are skipped.
                   return name.toLowerCase().endsWith(".gz");
                  
               }
           });
           
           // Names begin with a date-time to the second, so sorting uploads the oldest file first.
           Arrays.sort(fList);
           Session session = null;
           Channel channel = null;
           ChannelSftp channelSftp = null;            
           for (File file : fList) {
               fLogger.log(Level.INFO, "Staring file transfer process for file: {0}", file);

               try {

                  // The session and channel are opened lazily at the first file of each directory
                  // and reused for the rest of that directory.
                  if (channelSftp == null) {
                      JSch jsch = new JSch();
                      jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
                      session = jsch.getSession(SFTPUSER, SFTPHOST, SFTPPORT);
                      session.setPassword(SFTPPASS);
                      fLogger.info("Session created");
                      Properties config = new Properties();
                      // The host key must already be in ~/.ssh/known_hosts. An unknown or changed
                      // key makes connect throw JSchException.
                      config.put("StrictHostKeyChecking", "yes");
                      session.setConfig(config);
                      fLogger.info("Trying to connect");
                      session.connect(3000);
                      fLogger.info("Host connected...");
                      channel = session.openChannel("sftp");
                      channel.connect(3000);
                      fLogger.info("sftp channel opened and connected.");
                      channelSftp = (ChannelSftp) channel;
                  }
                  String filename = file.getName();
                  fLogger.log(Level.INFO,"File to be transferred: {0}",filename);
                  if (channelSftp != null) {
                  //Upload under a .tmp name first, then rename to the final name.
                    String remotepath=file.getName()+".tmp";
                    String localpath = file.getName();
                    
                    // The remote file keeps the .tmp name until the stream closes, so the final
                    // name appears on the host only for a complete upload.
                    try (OutputStream outputStream = channelSftp.put(remotepath)) {
                        fLogger.info("Trying to copy the file");
                        Files.copy(file.toPath(), outputStream);
                        fLogger.info("File copied...Now renaming the file");
                    }
                    // The rename runs after try-with-resources has closed the stream, that is,
                    // after the upload has finished.
                    channelSftp.rename(remotepath, localpath);
                    fLogger.info("File transfered successfully to host.");
                    // Adding .sent takes the file out of the .gz filter and marks it for
                    // cleanupfiles.
                    file.renameTo(new File(file.getPath() + ".sent"));
                  }
                  fLogger.info("Moving to next file");
                  Thread.sleep(1000);
                  
            } catch (SftpException | IOException | InterruptedException | JSchException ex) {
               fLogger.log(Level.SEVERE, "Exception: {0}", ex);
               // Any failure stops this directory's remaining files, which are retried next cycle.
               // The loop then goes on to the next directory.
               break;
            }
       }
       // The connection is closed per directory, so each directory with files opens its own
       // session.
       if (channelSftp != null) {
           channelSftp.exit();
           fLogger.info("sftp Channel exited.");
           channel.disconnect();
           fLogger.info("Channel disconnected.");
       }
       if (session != null) {
           session.disconnect();
           fLogger.info("Host Session disconnected.");
                  
        }
    }
    // The return value only satisfies the Callable, and the caller ignores it.
    return null;
   }

    private void cleanupfiles() {
        fLogger.info("Cleaning up old files");
        File[] olddirectories = new File(SFTPWORKINGDIR).listFiles(File::isDirectory);
        if (olddirectories == null) {
            return;
        }
   
        Arrays.sort(olddirectories);
    
        for (int i = 0; i < olddirectories.length; i++) {
            File[] oldfiles = olddirectories[i].listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches only files whose upload finished and which were renamed with .sent.
                    return name.toLowerCase().endsWith(".sent");
                }
            });
            
            Arrays.sort(oldfiles);
            for (File deleted_file : oldfiles) {
                try {
                    fLogger.log(Level.INFO, "Deleting file: {0}", deleted_file.getName());
                    // A failed delete is logged, and the loop continues with the next file.
                    Files.delete(deleted_file.toPath());
                } catch (IOException ex) {
                    fLogger.log(Level.SEVERE, "Exception: {0}", ex);
                }
            }
        }
    }
   
   private void cleanupdirs(){
       System.out.println("Cleaning up empty directories");
       File[] olddirectories = new File(SFTPWORKINGDIR).listFiles(File::isDirectory);
       if (olddirectories == null) {
           return;
       }
       
       Arrays.sort(olddirectories);
       
       for(int i=0;i<olddirectories.length;i++){
          String dirname= olddirectories[i].getName();
         System.out.println(dirname);
          String[] files = olddirectories[i].list();
          
          // Only directories with no entries are removed. The current day's folder can be removed
          // too when empty, and process recreates it with mkdir on the next packet.
          if(files.length==0){
              olddirectories[i].delete();
          }
        
       }
   }

}
