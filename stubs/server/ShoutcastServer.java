// Stand-in for a SHOUTcast (v1) server, for tests and tries on this machine; not part of the app. It streams a tone to
// its listeners and answers /7.html with its own figures: current, peak and unique listeners counted from its clients,
// max listeners and bitrate from its settings, the song title it is given and whether its source is connected.
package com.miritix.winniemashaba;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastServer implements Closeable {

   private final ServerSocket serverSocket;
   private final int maxListeners;
   private final int bitrate;
   private volatile String songTitle;
   private volatile boolean sourceConnected = true;
   private int currentListeners;
   private int peakListeners;
   private final Set<InetAddress> listenerAddresses = new HashSet<InetAddress>();

   /** Listens on 127.0.0.1 on a free port. */
   public ShoutcastServer(int maxListeners, int bitrate, String songTitle) throws IOException {
      this.maxListeners = maxListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
      this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
      Thread acceptor = new Thread(this::accept, "ShoutcastServer");
      acceptor.setDaemon(true);
      acceptor.start();
   }

   public String streamUrl() {
      return "http://127.0.0.1:" + this.serverSocket.getLocalPort() + "/stream";
   }

   public void setSongTitle(String songTitle) {
      this.songTitle = songTitle;
   }

   public void setSourceConnected(boolean sourceConnected) {
      this.sourceConnected = sourceConnected;
   }

   private void accept() {
      while(!this.serverSocket.isClosed()) {
         try {
            Socket client = this.serverSocket.accept();
            Thread handler = new Thread(() -> this.serve(client), "ShoutcastServer client");
            handler.setDaemon(true);
            handler.start();
         } catch(IOException e) {
            return;
         }
      }
   }

   private void serve(Socket client) {
      try(Socket socket = client) {
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
         String request = in.readLine();
         for(String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // The headers are not needed.
         }
         OutputStream out = socket.getOutputStream();
         String path = request != null && request.split(" ").length > 1 ? request.split(" ")[1] : "";
         if(path.equals("/7.html")) {
            String figures;
            synchronized(this) {
               figures = this.currentListeners + "," + (this.sourceConnected ? 1 : 0) + "," + this.peakListeners + ","
                     + this.maxListeners + "," + this.listenerAddresses.size() + "," + this.bitrate + "," + this.songTitle;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                  + "</head><body>" + figures + "</body></html>").getBytes("UTF-8"));
         } else if(!this.sourceConnected || !this.join(socket.getInetAddress())) {
            out.write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes("UTF-8"));
         } else {
            try {
               this.stream(out);
            } finally {
               synchronized(this) {
                  this.currentListeners--;
               }
            }
         }
      } catch(IOException e) {
         // The listener went away.
      }
   }

   private synchronized boolean join(InetAddress address) {
      if(this.currentListeners >= this.maxListeners) {
         return false;
      }
      this.currentListeners++;
      this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
      this.listenerAddresses.add(address);
      return true;
   }

   /** Sends an endless 440 Hz tone, 8 kHz 8-bit mono, until the listener leaves or the source goes. */
   private void stream(OutputStream out) throws IOException {
      out.write(("ICY 200 OK\r\nicy-name: Stand-in stream\r\nicy-br: " + this.bitrate + "\r\nContent-Type: audio/wav\r\n\r\n").getBytes("UTF-8"));
      byte[] second = new byte[8000];
      for(int t = 0; t < second.length; t++) {
         second[t] = (byte)(128 + 60 * Math.sin(2 * Math.PI * 440 * t / 8000));
      }
      while(this.sourceConnected && !this.serverSocket.isClosed()) {
         out.write(second);
         out.flush();
      }
   }

   @Override
   public void close() throws IOException {
      this.serverSocket.close();
   }
}
