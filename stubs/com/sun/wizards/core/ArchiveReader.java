// Stand-in for the Web Start Wizards framework's archive reader, which cannot be had: only
// the members that install calls. install defines it from the archive's ArchiveReader section.
package com.sun.wizards.core;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ArchiveReader implements Remote, RMIServerSocketFactory {

  public ArchiveReader(Object loader, String archiveFilename, Boolean local, Object unused)
    throws Exception {
    Vector classNames = new Vector();
    RandomAccessFile raf = new RandomAccessFile(archiveFilename, "r");
    raf.seek(raf.length()-8);
    raf.seek(raf.readLong());
    short numSections = raf.readShort();
    String sectionNames[] = new String[numSections];
    long positions[] = new long[numSections];
    for (int i=0; i < numSections; i++) {
      sectionNames[i] = raf.readUTF();
      positions[i] = raf.readLong();
    }
    Method registerClassMethod = loader.getClass().getMethod("registerClass",
							    new Class[] {String.class, byte[].class});
    for (int i=0; i < numSections; i++) {
      if (sectionNames[i].equals("ArchiveReader")) continue;
      raf.seek(positions[i]);
      DataInput dis = raf;
      if (raf.readBoolean()) {
	dis = new DataInputStream(new InflaterInputStream(new FileInputStream(raf.getFD()),
							  new Inflater(true)));
      }
      short numClasses = dis.readShort();
      for (int j=0; j < numClasses; j++) {
	String className = dis.readUTF();
	byte[] classBytes = new byte[dis.readInt()];
	dis.readFully(classBytes);
	registerClassMethod.invoke(loader, new Object[] {className, classBytes});
	classNames.addElement(className);
      }
    }
    raf.close();
    System.out.println("Read " + classNames.size() + " classes from " + archiveFilename);

    if (local.booleanValue()) {
      for (int i=0; i < classNames.size(); i++) {
	String className = (String)classNames.elementAt(i);
	Class c = ((ClassLoader)loader).loadClass(className);
	if (c != null && ResourceBundle.class.isAssignableFrom(c)) {
	  ResourceBundle bundle = ResourceBundle.getBundle(className, Locale.getDefault(),
							   (ClassLoader)loader);
	  for (Iterator it = new TreeSet(Collections.list(bundle.getKeys())).iterator(); it.hasNext();) {
	    String key = (String)it.next();
	    System.out.println(key + ": " + bundle.getString(key));
	  }
	}
      }
    }
  }

  public void bind(Integer httpPort, Integer rmiPort) throws Exception {
    System.setProperty("java.rmi.server.codebase",
		       "http://" + InetAddress.getLocalHost().getHostName() + ":" + httpPort + "/");
    Registry registry = LocateRegistry.createRegistry(rmiPort.intValue(), null, this);
    registry.rebind("ArchiveReader", UnicastRemoteObject.exportObject(this, 0, null, this));
    System.out.println("Bound ArchiveReader on rmi port " + rmiPort);
  }

  // The registry and the exported reader listen on this machine only.
  public ServerSocket createServerSocket(int port) throws IOException {
    return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
  }
}
