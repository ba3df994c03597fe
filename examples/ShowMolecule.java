// The short example: a caller's part, against a molecule server at HOST PORT.
// Run after the build: java -cp target/classes examples/ShowMolecule.java HOST PORT
import org.zallatra.Molecule;

public class ShowMolecule {
  public static void main(String[] args) throws Exception {
    Molecule m = new Molecule(args[0], Integer.parseInt(args[1]));
    m.openPort();
    if (!m.getMetadata()) {
      System.out.println("metadata rejected"); m.closePort(); System.exit(1);
    }
    System.out.println(new String(m.name, 0, m.namelen) + ": version " + m.version + ", iterations "
      + m.iterations + ", frames " + m.frames + ", " + m.atom_count + " atoms, " + m.bond_count + " bonds");
    for (int i = 0; i < m.atom_count; i++) {// type, colour index, charge, radius
      System.out.println("atom " + i + " " + new String(m.type[i]).trim() + " colour " + m.atom_color[i]
        + " charge " + m.charge[i] + " radius " + m.radius[i]);
    }
    System.out.print("alpha carbons:");
    for (int i = 0; i < m.a_carb_count; i++) System.out.print(" " + m.alpha_carbon[i]);
    System.out.println();
    for (int i = 0; i < m.bond_count; i++) System.out.println("bond " + m.a[i] + " " + m.b[i]);
    for (int k = 0; k < 4; k++) {
      Boolean ok = m.getData();// the last call finds no new frame and keeps the third
      System.out.println("getData " + ok + ": frame " + m.frames_done + ", iterations " + m.iterations_done
        + ", energy " + m.energy + ", temperature " + m.temperature);
    }
    System.out.println("radius " + m.molRadius());
    m.closePort();
  }
}
