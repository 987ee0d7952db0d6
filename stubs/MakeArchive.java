// Stand-in for the Web Start Wizards framework's archive builder, which cannot be had.
// Writes the archive that install reads: the launcher's class bytes, then each section
// (the boolean true, then raw deflate of the class count and, per class, its name, length
// and bytes), then the offset table, then the table's position as the last 8 bytes.
// Usage: java stubs/MakeArchive.java <archive> <launcher class file> <section> <classes dir> ...
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class MakeArchive {

  static byte[] readFile(File f) throws IOException {
    byte[] bytes = new byte[(int)f.length()];
    FileInputStream fis = new FileInputStream(f);
    int n = 0;
    while (n < bytes.length) {
      n += fis.read(bytes, n, bytes.length - n);
    }
    fis.close();
    return bytes;
  }

  static void listClassFiles(File dir, Vector files) {
    File list[] = dir.listFiles();
    for (int i=0; i < list.length; i++) {
      if (list[i].isDirectory()) {
	listClassFiles(list[i], files);
      } else if (list[i].getName().endsWith(".class")) {
	files.addElement(list[i]);
      }
    }
  }

  public static void main(String args[]) throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(args[0]));
    out.write(readFile(new File(args[1])));
    String sectionNames[] = new String[(args.length - 2) / 2];
    long positions[] = new long[sectionNames.length];
    for (int i=0; i < sectionNames.length; i++) {
      sectionNames[i] = args[2 + 2*i];
      positions[i] = out.size();
      String root = new File(args[3 + 2*i]).getPath();
      Vector files = new Vector();
      listClassFiles(new File(root), files);
      out.writeBoolean(true);
      DeflaterOutputStream dos = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION, true));
      DataOutputStream section = new DataOutputStream(dos);
      section.writeShort(files.size());
      for (int j=0; j < files.size(); j++) {
	File f = (File)files.elementAt(j);
	String className = f.getPath().substring(root.length() + 1);
	className = className.substring(0, className.length() - 6).replace(File.separatorChar, '.');
	byte[] classBytes = readFile(f);
	section.writeUTF(className);
	section.writeInt(classBytes.length);
	section.write(classBytes);
      }
      section.flush();
      dos.finish();
    }
    long tablePosition = out.size();
    out.writeShort(sectionNames.length);
    for (int i=0; i < sectionNames.length; i++) {
      out.writeUTF(sectionNames[i]);
      out.writeLong(positions[i]);
    }
    out.writeLong(tablePosition);
    out.close();
    System.out.println("Wrote " + args[0]);
  }
}
