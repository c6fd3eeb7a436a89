/*
 * Runs an embedded Tomcat whose /hello servlet calls HelloService through a proxy carrying the
 * interceptor. Each call is timed under "hello", and a missing or empty name counts as a failure
 * and is answered with 400. /metrics serves the Prometheus default registry, where both collectors
 * are registered after Tomcat starts. main then blocks in the server's await.
 */
package com.renvazo.spore.client.example;

import com.renvazo.spore.client.SporeClientInterceptor;
import com.renvazo.spore.client.annotation.SporeMethodDuration;
import com.renvazo.spore.client.tomcat.SporeClientCollector;
import com.renvazo.spore.client.tomcat.TomcatStatisticsCollector;

import io.prometheus.client.exporter.MetricsServlet;

import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Does the host's part: an embedded Tomcat serving /hello through a Spring AOP proxy with the
 * interceptor, and /metrics with both collectors. The first argument is the port (8080 when none).
 */
public class SporeClientExample {

    public static class HelloService {
        @SporeMethodDuration(metricName = "hello")
        public String hello(String who) {
            // who is null when the query has no who parameter and empty for "?who=". The exception
            // passes back through the interceptor, which records the failure, before the servlet
            // catches it.
            if (who == null || who.isEmpty()) {
                throw new IllegalArgumentException("who is missing");
            }
            return "hello " + who;
        }
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw NumberFormatException before anything
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

        ProxyFactory proxyFactory = new ProxyFactory(new HelloService());
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.addAdvice(new SporeClientInterceptor());
        HelloService helloService = (HelloService) proxyFactory.getProxy();

        Tomcat tomcat = new Tomcat();
        // Each run gets a new temporary base directory for Tomcat's work files.
        tomcat.setBaseDir(Files.createTempDirectory("spore-example").toString());
        tomcat.setPort(port);
        // Asking for the connector here makes Tomcat create its default HTTP connector on the
        // chosen port; without it, nothing would listen.
        tomcat.getConnector();
        // The empty path makes this the root context, and the null docBase is enough because every
        // servlet is added in code.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "hello", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    String greeting = helloService.hello(request.getParameter("who"));
                    response.setContentType("text/plain");
                    response.getWriter().println(greeting);
                } catch (IllegalArgumentException e) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                }
            }
        });
        context.addServletMappingDecoded("/hello", "hello");
        // MetricsServlet built with no arguments reads CollectorRegistry.defaultRegistry, which is
        // where the no-argument register() calls below put both collectors.
        Tomcat.addServlet(context, "metrics", new MetricsServlet());
        context.addServletMappingDecoded("/metrics", "metrics");
        tomcat.start();

        // The Tomcat MBeans exist only once the connector has started.
        new SporeClientCollector("example").register();
        new TomcatStatisticsCollector("example").register();
        // Blocks the main thread until Tomcat receives its shutdown command.
        tomcat.getServer().await();
    }
}
