/*
 * Bootstraps an installer from a single archive file, the class file of this loader found on the
 * class path. main turns flags into system properties and then constructs the loader, and the
 * constructor does the rest. It reads a trailing table of named section offsets, caches the raw
 * class bytes of the ArchiveReader section, and builds ArchiveReader reflectively with this loader
 * as its first argument. In remote mode it also builds an HTTPClassResolver and calls bind with
 * the two ports. Classes resolve from the system loader first, then from classes this loader
 * already defined, then from cached bytes.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

// This is a specialized ClassLoader that can load classes from the
// install archive or from the system class path.
public class install extends java.lang.ClassLoader {
  /**
   * classCache holds classes this loader has defined, classBytesCache holds raw bytes waiting to
   * be defined, and offsetTable maps section names to Long file positions.
   */
  private Hashtable classCache = new Hashtable();
  private Hashtable classBytesCache = new Hashtable();
  private Hashtable offsetTable = new Hashtable();
  private String archiveFilename = null;
  private Object archiveReader = null;

  /**
   * These are static so that ports parsed in main, before any instance exists, reach the
   * constructor.
   */
  private static Integer httpPort = new Integer(2099);
  private static Integer rmiPort = new Integer(1099);

  public install() {
    super();
    instantiateArchiveReader();
  }

  /**
   * Exits with status 1, so no caller code runs after it.
   */
  public static void Error(String message) {
    System.out.print("ERROR: ");
    System.out.println(message);
    System.exit(1);
  }

  /**
   * Needs loadOffsetTable to have run first. The section holds a compression flag, then a short
   * count, then for each class a UTF name, an int length and that many bytes. The bytes are only
   * cached here; defining them is left to loadClass.
   */
  private synchronized void getArchiveReaderBytes() {
    try {
      RandomAccessFile raf = new RandomAccessFile(archiveFilename, "r");
      
      // gets the byte[] for the ArchiveReader class
      raf.seek(((Long)offsetTable.get("ArchiveReader")).longValue());
      DataInput dis = getSectionInputStream(raf);
      short numClasses = dis.readShort();
      for(int i=0;i<numClasses;i++) {
	String className = dis.readUTF();
	int numBytes = dis.readInt();
	byte[] classBytes = new byte[numBytes];
	dis.readFully(classBytes);
	classBytesCache.put(className, classBytes);
      }
      dis = null;
      raf.close();
    } catch(IOException ex) {
      System.out.println("Could not read the ArchiveReader bytes.");
      return;
    }
    return;
  }

  /**
   * A class that only the system loader finds makes loadClass succeed without caching any bytes,
   * so the result is still null.
   */
  public synchronized byte[] getClassBytes(String className) {
    if (classBytesCache.containsKey(className)) {
      return (byte[])classBytesCache.get(className);
    } else {
      if (loadClass(className,false) == null) return null;
    }
    return (byte[])classBytesCache.get(className);
  }

  /**
   * Turns a dotted name into a relative path, for example a.b.C becomes a/b/C.class on Unix. It
   * tries each class path entry in order and returns the first regular file found, canonical if
   * possible, else absolute, or null if none matches.
   */
  private String getClassfileFromClasspath(String className) {
    String classfile = null;
    className = className.replace('.', File.separatorChar);
    className = className + ".class";
    String classpath = System.getProperty("java.class.path");
    StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
    while (st.hasMoreTokens()) {
      String classroot = st.nextToken();
      File f = new File(classroot + File.separator + className);
      if (f.exists() && f.isFile()) {
	try {
	  classfile = f.getCanonicalPath();
	} catch(IOException ex) {
	  classfile = f.getAbsolutePath();
	}
	break;
      }
    }
    return classfile;
  }

  /**
   * Reads a one-byte flag at the current position. When it is true, the rest of the section is raw
   * deflate data (Inflater(true) expects no zlib header), read through a stream on the same file
   * descriptor, so reading starts right after the flag. When it is false, the RandomAccessFile
   * itself is returned and read as is.
   */
  private synchronized DataInput getSectionInputStream(RandomAccessFile raf) {
    DataInput dis = null;
    try {
      dis = raf;
      if (raf.readBoolean()) {
	FileInputStream fis = new FileInputStream(raf.getFD());
	InflaterInputStream iis =  new InflaterInputStream(fis,
							   new Inflater(true));
	dis = new DataInputStream(iis);
      }
    } catch(IOException ex) {
      ex.printStackTrace();
      Error("Exception thrown getting the section input stream.");
    }
    return dis;
  }

  /**
   * The order matters: loadClass can only define ArchiveReader after its bytes have been read from
   * the section located through the offset table.
   */
  private void instantiateArchiveReader() {
    // Gets the archive file name.
    archiveFilename = getClassfileFromClasspath(this.getClass().getName());
    loadOffsetTable();
    getArchiveReaderBytes();

    boolean isRemote = System.getProperty("wizard.remote") != null;

    Class archiveReaderClass = loadClass("com.sun.wizards.core.ArchiveReader", true);
    if (archiveReaderClass != null) {
      try {
	Class paramTypes[] = new Class[] {
	  Object.class, String.class, Boolean.class, Object.class};
	Constructor constructor = archiveReaderClass.getConstructor(paramTypes);
	// The third argument is true for local runs and false when the remote property is set; the
	// fourth is null.
	Object args[] = new Object[] {this, archiveFilename, new Boolean(!isRemote), null};
	archiveReader = constructor.newInstance(args);
	args = null;
      } catch (NoSuchMethodException ex) {
	System.out.println("Could not find the ArchiveReader constructor.");
      } catch (InstantiationException ex) {
	System.out.println("Could not instantiate the ArchiveReader.");
      } catch (IllegalAccessException ex) {
	System.out.println("Could not access ArchiveReader constructor.");
      } catch (IllegalArgumentException ex) {
	System.out.println("Illegal argument passed to ArchiveReader constructor.");
      } catch (InvocationTargetException ex) {
	System.out.println("InvocationTargetException "+ex.getMessage());
	ex.printStackTrace();
      }
    } else {
      Error("Could not find the archive reader class.");
    }

    // The resolver instance is not kept. Afterwards bind is invoked reflectively on the
    // ArchiveReader with the HTTP and RMI ports.
    if (isRemote) {
      try {
	Class resolverClass = loadClass("com.sun.wizards.rmi.HTTPClassResolver", true);
	if (resolverClass != null) {
	  Class paramTypes[] = new Class[] {Object.class, Integer.class};
	  Constructor constructor = resolverClass.getConstructor(paramTypes);
	  Object args[] = new Object[] {this, httpPort};
	  constructor.newInstance(args);
	  args = null;
	} else {
	  Error("Error loading Class:HTTPClassResolver");
	}
      } catch (NoSuchMethodException ex) {
	System.out.println("Could not find the HTTPClassResolver constructor.");
      } catch (InstantiationException ex) {
	System.out.println("Could not instantiate the HTTPClassResolver.");
      } catch (IllegalAccessException ex) {
	System.out.println("Could not access HTTPClassResolver constructor.");
      } catch (IllegalArgumentException ex) {
	System.out.println("Illegal argument passed to HTTPClassResolver constructor.");
      } catch (InvocationTargetException ex) {
	System.out.println("InvocationTargetException "+ex.getMessage());
	ex.printStackTrace();
      }

      try {
	Method bindMethod = archiveReaderClass.getMethod("bind",
							 new Class[] {Integer.class, Integer.class});
	Object args[] = new Object[] {httpPort, rmiPort};
	bindMethod.invoke(archiveReader, args);
	args = null;
      } catch (NoSuchMethodException ex) {
	System.out.println("Could not find the archiveReader method");
      } catch (SecurityException ex) {
	System.out.println("SecurityException during bind:"+ex.toString());
      } catch (IllegalAccessException ex) {
	System.out.println("Could not access ArchiveReader method");
      } catch (IllegalArgumentException ex) {
	System.out.println("Illegal argument passed to ArchiveReader method.");
      } catch (InvocationTargetException ex) {
	System.out.println("InvocationTargetException "+ex.getMessage());
	ex.printStackTrace();
      }
    }
  }

  /**
   * Only classes known to this loader count, so a class found only on the system class path
   * reports false.
   */
  public synchronized Boolean isClassRegistered(String className) {
    if (classBytesCache.containsKey(className)) {
      return new Boolean(true);
    } else if (classCache.containsKey(className)) {
      return new Boolean(true);
    }
    return new Boolean(false);
  }

  /**
   * Because the system loader is tried first, a class on the class path shadows the archive's
   * bytes. Defined classes are cached, because defining the same name twice in one loader throws
   * LinkageError.
   */
  public synchronized Class loadClass(String className, boolean resolveIt) {
    Class cls = null;

    try {
      cls = super.findSystemClass(className);
    } catch(ClassNotFoundException ex) {
      // Looks to see if cached version exists.
      cls = (Class)classCache.get(className);
      if (cls == null) {
	// Gets the raw bytes from the cache
	byte[] classData = (byte[])classBytesCache.get(className);
	if (classData != null) {
	  cls = defineClass(className, classData, 0, classData.length);
	  if (cls != null) {
	    classCache.put(className, cls);
	  }
	} else {
	  // An unknown class gives null rather than an exception, and is reported only in debug mode.
	  if (System.getProperty("wizard.debug")!=null) System.out.println("Unable to find class "+className);
	}
      }
    }
    if (resolveIt && (cls != null)) {
      resolveClass(cls);
    }
    return cls;
  }

  /**
   * The file's last 8 bytes hold the table's position. For example, with a length of 5000 the code
   * reads a long at 4992 and, if that is 4800, jumps to 4800. There it reads a short count
   * followed by pairs of UTF name and long offset.
   */
  private synchronized void loadOffsetTable() {
    try {
      RandomAccessFile raf = new RandomAccessFile(archiveFilename, "r");
      // the last 8 bytes hold the position of the offset table
      raf.seek(raf.length()-8);
      raf.seek(raf.readLong());
      short numSections = raf.readShort();
      for(int i=0;i<numSections;i++) {
	String sectionName = raf.readUTF();
	offsetTable.put(sectionName, new Long(raf.readLong()));
      }
      raf.close();
    } catch(IOException ex) {
      System.out.println("Could not read the archive offset table.");
      ex.printStackTrace();
    }
    return;
  }

  /**
   * -debug and -remote become system properties, and every other argument is joined with newlines,
   * so "a -debug b" gives "a\nb". The properties are set before the loader is constructed because
   * its constructor and loadClass read them.
   */
  public static void main(String args[]) {
    Properties p = System.getProperties();
    String commandline = null;
    for (int i=0; i < args.length; i++) {
      if (args[i].equals("-debug")) {
       p.put("wizard.debug", "true");
       System.out.println("Enabling debug mode.");
      } else if (args[i].equals("-remote")) {
	p.put("wizard.remote","true");
	// The returned index is the last argument the port parsing used, so the loop's increment moves
	// past any ports.
	i = parseRemoteCommand(args, i);
        if (p.get("wizard.debug")!=null) System.out.print("Running Remote Wizard: ");
      } else if (commandline == null) {
	commandline = new String(args[i]);
      } else {
	commandline += "\n"+args[i];
      }
    }
    if (commandline != null) {
      p.put("wizard.commandLineArguments", commandline);
    }
    System.setProperties(p);

    new install();

    if (System.getProperty("wizard.debug")!=null) {
      String cmdLine = System.getProperty("wizard.commandLineArguments");
      System.out.println("Command line to be processed:"+cmdLine);
      System.out.println();
    }
  }

  /**
   * Both checks look at the argument after ndx, which moves only when a number parses. "-remote
   * 3000 x" sets http 3000, keeps the default rmi port and leaves x for the command line. "-remote
   * x 5" fails both checks on x, so both ports keep their defaults.
   */
  public static int parseRemoteCommand(String[] args, int ndx) {
    // for -remote, check if the next two parameters are port numbers 
    if (ndx+1 < args.length) {
      try {
	// if not, use defaults
	httpPort = new Integer(args[ndx+1]);
	System.out.print("http:"+httpPort);
	ndx++;
      } catch (NumberFormatException e) {
	System.out.print("Default http:" + httpPort);
      }
    } else {
      System.out.print("Default http:" + httpPort);
    }

    if (ndx+1 < args.length) {
      try {
	rmiPort = new Integer(args[ndx+1]);	
	System.out.println(" rmi:" + rmiPort);
	ndx++;
      } catch (NumberFormatException e) {
	System.out.println(" Default rmi:" + rmiPort);
      }
    } else {
      System.out.println(" Default rmi:" + rmiPort);
    }

    return(ndx);
  }

  /**
   * Stores bytes only, and loadClass defines them later. Bytes replaced after a class is defined
   * have no effect, because classCache is checked before classBytesCache.
   */
  public synchronized void registerClass(String className, byte[] classData) {
    classBytesCache.put(className, classData);
  }

}
