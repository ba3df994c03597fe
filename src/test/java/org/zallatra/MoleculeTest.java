/*
 * Tests Molecule against a loopback server thread that replays canned little-endian answers, one
 * for each 4-byte request code it reads, and records each code so tests can check the request
 * order. The helpers build version-2 metadata and frame answers byte by byte, and set patches
 * single bytes to turn them into version-1 or wrong-magic answers. Each test starts its own server
 * and client, reads metadata before frames, and checks the fields Molecule exposes.
 */
package org.zallatra;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class MoleculeTest {

  static final String[] TWO = {"CA", "O"};  // a two-atom molecule for the frame tests
  /**
   * Only four bytes, with no header; the tests expect this answer to keep the previous frame.
   */
  static final byte[] NO_FRAME = le(4).putInt(0x50f3).array();
  /**
   * Server threads write this list and the test thread reads it, so it must be thread-safe.
   */
  List<Integer> codes = new CopyOnWriteArrayList<>(); // request codes the server has read

  static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

  // metadata answer, version 2: atom i has charge -i and radius i+0.5; bonds are index pairs
  static byte[] meta(String[] types, int... bonds) {
    // The header is 100 bytes: magic, version, a 64-byte name, two longs and three ints. Each atom
    // adds 12 bytes (a 4-byte type, charge and radius) and each bond index adds 4; the bond count
    // is half the indexes given.
    ByteBuffer b = head(12 * types.length + 4 * bonds.length, types.length, bonds.length / 2);
    for (int i = 0; i < types.length; i++) {
      // Each type is padded with zero bytes, or cut, to 4 bytes.
      b.put(Arrays.copyOf(types[i].getBytes(), 4)).putFloat(-i).putFloat(i + 0.5f);
    }
    for (int x : bonds) b.putInt(x);
    return b.array();
  }
  static ByteBuffer head(int rest, int atoms, int bonds) {
    return le(100 + rest).putInt(0xf01dbaad).putInt(2).put(Arrays.copyOf("mol".getBytes(), 64))
      .putLong(7).putLong(1000).putInt(10).putInt(atoms).putInt(bonds);
  }

  // frame answer n, version 2: iterations 100n, energy -1.5n, temperature 300+n
  static byte[] frame(int n, float... xyz) {
    // The 36-byte header holds magic, version, a long, iterations, frame number, energy and
    // temperature; after it come three floats per atom.
    ByteBuffer b = le(36 + 4 * xyz.length).putInt(0xf01dbaad).putInt(2).putLong(9)
      .putLong(100 * n).putInt(n).putFloat(-1.5f * n).putFloat(300 + n);
    for (float f : xyz) b.putFloat(f);
    return b.array();
  }
  /**
   * In these little-endian answers byte 0 is the low byte of the magic and byte 4 the low byte of
   * the version, so set(x, 4, 1) makes a version-1 answer and set(x, 0, 0) breaks the magic.
   */
  static byte[] set(byte[] answer, int at, int value) { answer[at] = (byte) value; return answer; }

  // a loopback server that answers each request code with the next answer, and a client on it
  Molecule connect(byte[]... answers) throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 1 serves the single client.
    ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    ArrayDeque<byte[]> left = new ArrayDeque<>(Arrays.asList(answers));
    new Thread(() -> {
      // The thread owns the server socket and closes it after its one connection.
      try (ServerSocket server = ss; Socket c = ss.accept()) {
        DataInputStream in = new DataInputStream(c.getInputStream());
        while (!left.isEmpty()) {
          // The client sends codes little-endian, but DataInputStream reads big-endian, so the
          // bytes are reversed.
          codes.add(Integer.reverseBytes(in.readInt()));
          c.getOutputStream().write(left.poll());
        }
        in.read();               // hold the socket until the client closes it
      } catch (Exception e) {}
    }).start();
    Molecule m = new Molecule("localhost", ss.getLocalPort());
    m.openPort();
    return m;
  }

  @Test public void getMetadataReadsTheMolecule() throws Exception {
    Molecule m = connect(meta(new String[] {"CA", "C", "H", "N", "O", "S", "CAB"}, 0, 1, 2, 6));
    assertTrue(m.getMetadata());
    assertEquals(Arrays.asList(0), codes);
    assertEquals("mol", new String(m.name, 0, m.namelen));
    assertEquals(2, m.version);
    assertEquals(1000, m.iterations);
    assertEquals(10, m.frames);
    assertEquals(7, m.atom_count);
    assertEquals(2, m.bond_count);
    assertArrayEquals(new int[] {0, 0, 1, 2, 3, 4, 0}, m.atom_color);
    assertEquals(2, m.a_carb_count);
    // CA and CAB are both expected as alpha carbons, so indexes 0 and 6 are listed and the next
    // slot holds -1.
    assertArrayEquals(new int[] {0, 6, -1}, Arrays.copyOf(m.alpha_carbon, 3));
    assertEquals(-3f, m.charge[3], 0f);
    assertEquals(6.5f, m.radius[6], 0f);
    // The bond ints 0, 1, 2, 6 pair up as (0,1) and (2,6), split between a and b.
    assertArrayEquals(new int[] {0, 2}, m.a);
    assertArrayEquals(new int[] {1, 6}, m.b);
    assertTrue(m.metadata_valid);
  }

  @Test public void getDataReadsFramesAndAsksForNewOnes() throws Exception {
    Molecule m = connect(meta(TWO, 0, 1), frame(1, 1, 2, 3, 4, 5, 6), frame(2, 3, 4, 0, 0, 0, 1));
    m.getMetadata();
    assertTrue(m.getData());
    assertEquals(1, m.frames_done);
    assertEquals(100, m.iterations_done);
    assertEquals(-1.5f, m.energy, 0f);
    assertEquals(301f, m.temperature, 0f);
    assertArrayEquals(new float[] {4, 5, 6}, m.coord[1], 0f);
    assertTrue(m.getData());
    assertEquals(2, m.frames_done);
    assertArrayEquals(new float[] {3, 4, 0}, m.coord[0], 0f);
    // Version 2 asks for the first frame with code 1 and for later frames with code 2.
    assertEquals(Arrays.asList(0, 1, 2), codes);
  }

  @Test public void versionOneAlwaysAsksForAFullFrame() throws Exception {
    byte[] f = set(frame(1, 0, 0, 0, 0, 0, 0), 4, 1);
    Molecule m = connect(set(meta(TWO, 0, 1), 4, 1), f, f);
    m.getMetadata();
    m.getData();
    m.getData();
    // With version 1, every frame request is code 1.
    assertEquals(Arrays.asList(0, 1, 1), codes);
  }

  @Test public void noNewFrameKeepsTheLastAndWrongMagicFails() throws Exception {
    Molecule m = connect(meta(TWO, 0, 1), frame(1, 1, 2, 3, 4, 5, 6), NO_FRAME, set(NO_FRAME.clone(), 0, 0));
    m.getMetadata();
    m.getData();
    // The NO_FRAME answer still counts as success, and frame 1 with its coordinates is kept.
    assertTrue(m.getData());
    assertEquals(1, m.frames_done);
    assertArrayEquals(new float[] {1, 2, 3}, m.coord[0], 0f);
    // A magic whose low byte is zeroed must fail and clear data_valid.
    assertFalse(m.getData());
    assertFalse(m.data_valid);
    assertFalse(connect(set(meta(TWO), 0, 0)).getMetadata());
  }

  @Test public void getMetadataRejectsBadCountsAndBonds() throws Exception {
    int[][] counts = {{-1, 0}, {1000001, 0}, {0, -1}, {0, 1000001}};
    // A count of -1 or 1000001 is rejected, for atoms and for bonds alike; head(0, ...) sends no
    // atom or bond data.
    for (int[] c : counts) assertFalse(connect(head(0, c[0], c[1]).array()).getMetadata());
    int[][] bonds = {{-1, 0}, {0, -1}, {2, 0}, {0, 2}}; // atoms are 0 and 1
    for (int[] b : bonds) {
      // Index 2 is out of range for two atoms, just like -1.
      Molecule m = connect(meta(TWO, b));
      assertFalse(m.getMetadata());
      assertFalse(m.metadata_valid);
    }
  }

  @Test public void molRadiusIsCachedUntilClearFlags() throws Exception {
    Molecule m = connect(meta(TWO, 0, 1), frame(1, 3, 4, 0, 0, 0, 1), frame(2, 0, 0, 6, 0, 0, 1));
    m.getMetadata();
    m.getData();
    // In frame 1 the atoms sit at (3,4,0) and (0,0,1), and 5 is the distance of (3,4,0) from the
    // origin.
    assertEquals(5f, m.molRadius(), 1e-6f);
    m.getData();
    // Frame 2 would give 6 from (0,0,6), yet the cached 5 is returned until clearFlags.
    assertEquals(5f, m.molRadius(), 1e-6f);
    m.clearFlags();
    assertFalse(m.metadata_valid);
    assertFalse(m.data_valid);
    assertEquals(6f, m.molRadius(), 1e-6f);
  }

  @Test public void closePortReleasesTheSocket() throws Exception {
    // With no answers the server only waits in read, so this test checks only the socket state.
    Molecule m = connect();
    assertTrue(m.port_open);
    Socket s = m.s;
    m.closePort();
    assertTrue(s.isClosed());
    assertNull(m.s);
    assertNull(m.inp);
    assertNull(m.out);
    assertFalse(m.port_open);
  }

  @Test public void swapFloatKeepsTheRawBits() {
    float nan = Float.intBitsToFloat(0x7f80803f); // 0x3f80807f read in the wrong byte order
    // The input is a NaN bit pattern, so swap must move its raw bits unchanged.
    assertEquals(0x3f80807f, Float.floatToRawIntBits(new Molecule().swap(nan)));
  }
}
