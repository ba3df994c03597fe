// Stand-in for the molecule server, which isn't available here: serves the molecule of a plain
// text file to one connection after another, in the little-endian wire protocol of Molecule.
// Run: java stubs/MoleculeServer.java FILE PORT
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;

public class MoleculeServer {
  static String name = ""; static int version, frames; static long iterations;
  static List<String[]> atoms = new ArrayList<>(), bonds = new ArrayList<>();
  static List<List<String>> frame = new ArrayList<>();// iterations_done, energy, temperature, x y z..

  public static void main(String[] args) throws IOException {
    for (String line : Files.readAllLines(Path.of(args[0]))) {
      String[] w = line.trim().split("\\s+");
      if (w[0].isEmpty() | w[0].startsWith("#")) continue;// blank or comment line
      switch (w[0]) {
      case "name" : name = line.trim().substring(4).trim(); break;
      case "version" : version = Integer.parseInt(w[1]); break;
      case "iterations" : iterations = Long.parseLong(w[1]); break;
      case "frames" : frames = Integer.parseInt(w[1]); break;
      case "atom" : atoms.add(w); break;
      case "bond" : bonds.add(w); break;
      case "frame" : frame.add(new ArrayList<>(List.of(w).subList(1, 4))); break;
      default : frame.get(frame.size()-1).addAll(List.of(w));// x y z of the next atom
      }
    }
    try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress())) {
      while (true) {
        try (Socket s = ss.accept()) { serve(s); } catch (Exception e) { System.err.println(e); }
      }
    }
  }

  // answer each request of one connection until the client closes it or sends an unknown code
  static void serve(Socket s) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
    OutputStream out = s.getOutputStream();
    int cur = -1;                     // index of the frame this connection has reached
    while (true) {
      int code;
      try { code = Integer.reverseBytes(in.readInt()); } catch (EOFException e) { return; }
      ByteBuffer b;
      if (code == 0) b = metadata();
      else if (code == 1 | code == 2) {
        boolean fresh = cur + 1 < frame.size();// a running simulation gives a new frame
        if (fresh) cur++;
        b = (code == 1 | fresh) ? frame(cur) : le(4).putInt(0x50f3);
      } else return;
      out.write(b.array(), 0, b.position()); out.flush();
    }
  }

  static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

  static ByteBuffer metadata() {
    ByteBuffer b = le(100 + 12 * atoms.size() + 8 * bonds.size()).putInt(0xf01dbaad).putInt(version)
      .put(Arrays.copyOf(name.getBytes(), 64)).putLong(System.currentTimeMillis() / 1000)
      .putLong(iterations).putInt(frames).putInt(atoms.size()).putInt(bonds.size());
    for (String[] a : atoms) {
      b.put(Arrays.copyOf(a[1].getBytes(), 4)).putFloat(Float.parseFloat(a[2])).putFloat(Float.parseFloat(a[3]));
    }
    for (String[] w : bonds) b.putInt(Integer.parseInt(w[1])).putInt(Integer.parseInt(w[2]));
    return b;
  }

  static ByteBuffer frame(int n) {
    List<String> f = frame.get(n);
    ByteBuffer b = le(24 + 4 * f.size()).putInt(0xf01dbaad).putInt(version)
      .putLong(System.currentTimeMillis() / 1000).putLong(Long.parseLong(f.get(0))).putInt(n + 1);
    for (String v : f.subList(1, f.size())) b.putFloat(Float.parseFloat(v));
    return b;
  }
}
