// Stand-in for the Web Start Wizards framework's HTTP class resolver, which cannot be had: only
// the members that install calls. Serves the loader's classes at http://host:httpPort/a/b/C.class.
package com.sun.wizards.rmi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class HTTPClassResolver implements HttpHandler {
  private Object loader;

  public HTTPClassResolver(Object loader, Integer httpPort) throws IOException {
    this.loader = loader;
    // Listens on this machine only.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
								httpPort.intValue()), 0);
    server.createContext("/", this);
    server.start();
    System.out.println("Serving classes on http port " + httpPort);
  }

  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] classBytes = null;
    if (path.endsWith(".class")) {
      String className = path.substring(1, path.length()-6).replace('/', '.');
      try {
	Method isClassRegisteredMethod = loader.getClass().getMethod("isClassRegistered", new Class[] {String.class});
	if (((Boolean)isClassRegisteredMethod.invoke(loader, new Object[] {className})).booleanValue()) {
	  Method getClassBytesMethod = loader.getClass().getMethod("getClassBytes", new Class[] {String.class});
	  classBytes = (byte[])getClassBytesMethod.invoke(loader, new Object[] {className});
	}
      } catch (Exception ex) {
	ex.printStackTrace();
      }
    }
    if (classBytes == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, classBytes.length);
      exchange.getResponseBody().write(classBytes);
    }
    exchange.close();
  }
}
