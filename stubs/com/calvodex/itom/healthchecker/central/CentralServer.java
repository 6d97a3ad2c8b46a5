/*
 * Stand-in for the central server, which this project does not rebuild. It listens on 127.0.0.1 on
 * the port given as its argument, stores each health check result POSTed to it (SHCID, STATUS and
 * DBTYPE, form-encoded) as one SHCREGIONALSTATUS row in the database of its own server.home, and
 * answers 200.
 */
package com.calvodex.itom.healthchecker.central;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CentralServer {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            try {
                Row row = new Row("SHCREGIONALSTATUS");
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    row.set(keyValue[0], Long.parseLong(URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8)));
                }
                DataObject dataObject = DataAccess.constructDataObject();
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while storing the health check data ", e);
                code = 500;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        logger.log(Level.INFO, "Central stand-in is listening on 127.0.0.1:{0}", args[0]);
    }
}
