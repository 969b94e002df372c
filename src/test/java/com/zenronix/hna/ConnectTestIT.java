/*
 * Runs ConnectTest both in-process and as a packaged jar against a small HTTP server, and checks
 * what ConnectTest prints and what the server logs it received. startServer runs first: it picks a
 * free loopback port, launches stubs/InterfaceServer.java as a separate java process, and waits
 * until that process's log says it is listening. The tests share the address and the log file
 * through static fields. stopServer kills the process after all tests.
 */
package com.zenronix.hna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs ConnectTest out of the packaged jar against the stand-in stubs/InterfaceServer.java. */
class ConnectTestIT {

    private static Process server;
    private static File serverLog;
    private static String address;

    @BeforeAll
    static void startServer() throws Exception {
        int port = freePort();
        address = "http://127.0.0.1:" + port;
        serverLog = File.createTempFile("InterfaceServer-", ".log");
        // Runs the server in source-file mode with the same JDK that runs the tests. The path is
        // relative, so the tests must run from the project root. Error output goes into the same
        // log that the tests read.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/InterfaceServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        // Polls up to 300 times at 100 ms, so about 30 seconds. If "listening" never appears,
        // startup still continues and the tests fail later.
        for (int i = 0; i < 300 && !Files.readString(serverLog.toPath()).contains("listening"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Swaps System.out so everything main prints is captured. The finally block restores it
        // even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            ConnectTest.main(args);
        } finally {
            System.setOut(stdout);
        }
        return captured.toString();
    }

    @Test
    void balanceQuerySendsTimesAndPrintsEachReply() throws Exception {
        String out = run("127.0.0.1", address, "BalanceQuery", "<HPNO>100001</HPNO>", "2");
        // Counts how often the reply appears: split with limit -1 keeps the trailing empty piece,
        // so two replies give 3 pieces and 3 - 1 = 2, matching the count argument "2".
        assertEquals(2, out.split("Return Value: <HPNO>100001</HPNO><Balance>1250.00</Balance>\n", -1).length - 1, out);
        assertTrue(Files.readString(serverLog.toPath())
                .contains("InterfaceName=BalanceQuery SystemId=11 Bingip=127.0.0.1 Hpno= body=<HPNO>100001</HPNO>"));
        // Copies the jar into a directory whose name contains a space, so this also checks that
        // the jar runs from such a path. It needs target/com.zenronix.hna.jar to have been built
        // first.
        Path jar = Files.copy(Path.of("target/com.zenronix.hna.jar"), Files.createTempDirectory("a b").resolve("h.jar"));
        assertTrue(new String(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "" + jar, "127.0.0.1",
                address, "BalanceQuery", "<HPNO>100001</HPNO>").start().getInputStream().readAllBytes()).contains("1250.00"));
    }

    @Test
    void fewerThanFourArgumentsPrintsUsage() {
        assertTrue(run("127.0.0.1", address, "BalanceQuery").startsWith("ParaError: jar LocalIp ServiceAddress"));
    }

    @Test
    void errorsAreReported() throws Exception {
        // The socket is closed once freePort returns, so nothing is listening on this port and the
        // send fails.
        String noServer = "http://127.0.0.1:" + freePort();
        assertTrue(run("127.0.0.1", address, "Unknown", "<HPNO>100001</HPNO>")
                .contains("Send Message Error! \nReturn Value: <Error>Unknown InterfaceName Unknown</Error>"));
        assertTrue(run("127.0.0.1", address, "BalanceQuery", "<HPNO>999999</HPNO>")
                .contains("Send Message Error! \nReturn Value: <Error>Unknown HPNO 999999</Error>"));
        assertTrue(run("127.0.0.1", noServer, "BalanceQuery", "<HPNO>100001</HPNO>").contains("Send Message Error!"));

        ConnectMgr cmgr = ConnectMgr.getInstance();
        // Changes the shared singleton's address. A non-http scheme must make InitConnect return
        // nonzero.
        cmgr.setServiceAddress("ftp://127.0.0.1/");
        assertNotEquals(0, cmgr.InitConnect());
    }
}
