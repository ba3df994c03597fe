package org.zallatra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Holds one molecule's metadata and latest frame, read over a socket from a server.
 */
public class Molecule {

  // molfile generator data

  // data that changes every frame
  public Boolean data_update = true;// server has returned updated atom coord. coloring when true
  public Boolean screen_update = false;// have we drawn coords to the offscreen buffer?
  public int magic, version;        // magic number and version (just look for now)
  public long timestamp;            // timestamp for now
  public long iterations_done;      // iterations complete
  public int frames_done;           // frames complete
  public float energy, temperature; // energy (?) and temperature for now
  float coord[][] = null;           // atom coordinates


  // metadata that rarely changes
  public Boolean data_valid;     // shows that the data has been loaded from server 
  public Boolean metadata_valid; // shows that the metadata has been loaded from server
  public char name[] = null;  public int namelen=0;   // protein name
  public long iterations;           // total iterations required
  public int frames;                // total frames required

  public int atom_count, bond_count;// number of atoms, bonds
  public char type[][] = null;      // atom type
  public float charge[] = null, radius[] = null;// atom charge, radius
  public int a[] = null, b[] = null;// bond target atoms
  public int atom_color[] = null;   // point to color of atom
  public int alpha_carbon[] = null; // locate the alpha carbons
  public int a_carb_count;          // save the number of alpha carbons
  public float molRad = 0f;         // molecule radius

  // data needed to maintain the socket connection
  String hostname; int port;
  Socket s = null; DataOutputStream out = null; DataInputStream  inp = null;
  Boolean port_open = false;        // is the port open?

  // data for user atom selection
  public int selected_atom = 0, selected_atom_n = 0;
  public int selected_atom_c = 0, selected_atom_n_c = 0;
  public int selected_atom_c_n = 0;


  // initialize molecule to defaults
  public Molecule() {
    hostname = ""; port = 0; data_valid = false; metadata_valid = false; name = new char[64];
  }
  public Molecule (String hn, int pt) {
    hostname = hn;port = pt; data_valid = false; metadata_valid = false; name = new char[64];
  }

  public Boolean getMetadata() throws IOException {
    // Request code 0 asks for metadata.
    out.writeInt(swap(0));    // tell server that we're looking for metadata
    out.flush();
    
    magic = swap(inp.readInt());// magic doesn't change, check for nonsensical values
    if ((magic != 0xf01dbaad) & (magic != 0x50f3)) {// check for valid magic
      metadata_valid = false; return metadata_valid;
    }
    version = swap(inp.readInt());// file version
    
    // read in "name", the name of our molecule
    namelen = 0;
    // All 64 bytes are read even after the terminator to keep the stream aligned. namelen stays 0
    // if no NUL arrives.
    for (int k = 0; k < 64; k++) {// name is always 64 characters
      name[k] = (char)(inp.readByte());// name is a char array
      if (name[k] == '\0') {if (namelen == 0 && name[0] != '\0') namelen = k; }
    }

    timestamp = swap(inp.readLong());// timestamp
    iterations = swap(inp.readLong());// iterations required to run molecule
    frames = swap(inp.readInt());     // max number of frames molecule has
    atom_count = swap(inp.readInt());  // number of atoms and..
    bond_count = swap(inp.readInt());  // ..connectivity information

    // Bounds the array allocations below before trusting the counts.
    if ((atom_count < 0) | (atom_count > 1000000) |
	(bond_count < 0) | (bond_count > 1000000)) {
      metadata_valid = false;// this is a quick sanity check
      return metadata_valid;
    }
    if (selected_atom >= atom_count) selected_atom = 0;// reset selection if out of range

    // setup buffers to store the atom information
    type = new char[atom_count][4];
    charge = new float[atom_count]; radius = new float[atom_count];
    atom_color = new int[atom_count];
    // One slot beyond atom_count so the -1 end marker still fits when every atom is an alpha
    // carbon.
    alpha_carbon = new int[atom_count+1]; a_carb_count = 0; alpha_carbon[0] = -1;// no alpha_carbons yet

    // read the atom type, charge, and radius information
    for (int i = 0; i < atom_count; i++) {
      for (int j = 0; j < 4; j++) {       // atom type is char[4]
	type[i][j] = (char)(inp.readByte());
      }
      // color the atom
      switch(type[i][0]) {
      // Color indices run 0 to 4, with 4 for any type not listed.
      case 'C' : atom_color[i] = 0;
	if (type[i][1] == 'A') {// check for alpha carbons
	  alpha_carbon[a_carb_count++] = i; alpha_carbon[a_carb_count] = -1;// count them
	}
	break;
      case 'H' : atom_color[i] = 1; break;
      case 'N' : atom_color[i] = 2; break;
      case 'O' : atom_color[i] = 3; break;
      default  : atom_color[i] = 4; break;
      }

      // charge and radius arrive as little-endian floats
      charge[i] = Float.intBitsToFloat(swap(inp.readInt()));
      radius[i] = Float.intBitsToFloat(swap(inp.readInt()));
    }


    // read the bond information
    a = new int[bond_count]; b = new int[bond_count];

    Boolean bonds_valid = true;
    for (int i = 0; i < bond_count & bonds_valid; i++) {
      a[i] = swap(inp.readInt());
      b[i] = swap(inp.readInt());
      // Bond ends must index an existing atom, 0 to atom_count-1. Reading stops at the first bad
      // bond.
      if ((a[i] < 0) | (b[i] < 0) |
	  (a[i] > atom_count-1) | (b[i] > atom_count-1)) bonds_valid = false;
    }
      
    if (bonds_valid) {     // if bonds look ok
      // coord exists only after metadata is accepted, so getData and molRadius need a successful
      // getMetadata first.
      coord = new float[atom_count][3];// We'll write into this when data arrives
      metadata_valid = true;// mark metadata as valid
    } else {
      metadata_valid = false;// tag metadata as invalid
    }
    return metadata_valid;
   }


  // request data from the server: code 2 once data is valid and version != 1, otherwise code 1
  public Boolean getData() throws IOException {

      // Code 2 is sent only after one full frame has arrived and version is not 1. Otherwise code
      // 1 is sent.
      if ((version != 1) & (data_valid)) {
	  out.writeInt(swap(2));	  
	}  else {
	 out.writeInt(swap(1));	    
	}
      out.flush();

      magic = swap(inp.readInt());
      if ((magic != 0xf01dbaad) & (magic != 0x50f3)) {// check for valid magic
	  data_valid = false; return data_valid;
      }

      // This magic means no frame follows, so the previous coordinates and data_valid stay as they
      // were.
      if (magic == 0x50f3) return data_valid;// no new frame data follows
      
      version = swap(inp.readInt());// file version
      
      timestamp = swap(inp.readLong());// timestamp
      iterations_done = swap(inp.readLong());// iterations complete
      frames_done = swap(inp.readInt());// frame number
      //descramble the floats
      energy = swap(inp.readFloat()); temperature = swap(inp.readFloat());
      // read the coordinates
      for (int k = 0; k < atom_count; k++) {// for each atom
	for (int l = 0; l < 3; l++) {// grab x,y,z
	  coord[k][l] = Float.intBitsToFloat(swap(inp.readInt()));
	}
      }
	  data_valid = true;                    // molecule data valid

      return data_valid;
    }

  // open the port
  public void openPort() throws IOException {
    s = new Socket(hostname,port);// attempt to open a port to the given location
    // Reads block at most 5000 ms, then throw SocketTimeoutException, which is an IOException.
    s.setSoTimeout(5000);// set 5 second timeout
    out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    inp = new DataInputStream (new BufferedInputStream(s.getInputStream()));
    port_open = true;
  }

  // close the port
  public void closePort() { if (inp!=null) { try {inp.close();} catch (IOException ee) {} inp = null;}
                            // Close errors are ignored so the remaining streams and the socket
                            // still get closed and nulled.
                            if (out!=null) { try {out.close();} catch (IOException ee) {} out = null;}
                            if (s!=null)   { try {s.close(); } catch (IOException ee) {} s   = null;}
                            port_open=false;
  }

  // clear valid flags in preparation for a change of molecule
  public void clearFlags() {
    data_valid = false; metadata_valid = false; molRad = 0f; selected_atom = 0;
  }

  // return molecular radius of current frame
  public float molRadius() {
    // Cached: recomputed only while molRad is not positive, which clearFlags restores. Squared
    // distances are compared and the root is taken once, so an atom at (3,4,0) gives 25 and a
    // radius of 5.
    if (molRad <= 0f) {
      for (int atom = 0; atom < atom_count; atom++) {
	float r = 0f;
	for (int i = 0; i < 3; i++) { r += coord[atom][i]*coord[atom][i]; }
	molRad = (molRad > r ? molRad : r);
      }
      molRad = (float)Math.sqrt(molRad);
    }
    return molRad;
  }

// byte order swap functions
public short swap (short value){
   return Short.reverseBytes(value);
}

 /**
  * The server's data is little-endian and DataInput/DataOutput streams are big-endian, so every
  * multi-byte value is byte-reversed on the way in and out.
  */
 public int swap (int value){
   return Integer.reverseBytes(value);
}
 public long swap (long value){
   return Long.reverseBytes(value);
}

 /**
  * Reverses the raw bits. Going through float arithmetic would not preserve them, because a
  * byte-reversed float may read as a NaN.
  */
 public float swap (float value){
   int intValue = Float.floatToRawIntBits (value);
   return Float.intBitsToFloat(Integer.reverseBytes(intValue));
}
};
