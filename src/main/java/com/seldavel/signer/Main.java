/*
 * Starts the signing service as a background desktop process. It first attempts certificate trust
 * setup and the FlatLaf dark theme, and a failure in either is not fatal. It then starts the local
 * HTTPS server, showing an error dialog and exiting with status 1 if that fails. Once the server
 * is up, a shutdown hook and a tray icon are installed and the main thread blocks on the class
 * monitor. The tray menu's Exit item stops the server and exits with status 0.
 */
package com.seldavel.signer;

import com.formdev.flatlaf.FlatDarkLaf;
import com.seldavel.signer.config.Config;
import com.seldavel.signer.server.LocalHttpServer;
import com.seldavel.signer.util.CertificateInstaller;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        try {
            // Failures here are printed to stderr and startup carries on, so the server still
            // starts even if trust setup did not succeed.
            CertificateInstaller.ensureTrusted();
        } catch (Exception e) {
            System.err.println("Certificate trust setup skipped: " + e.getMessage());
        }
        try {
            FlatDarkLaf.setup();
        } catch (Exception e) {
            // Fall back silently to default l&f if FlatLaf is missing
        }
        LocalHttpServer server = new LocalHttpServer();
        try {
            server.start();
        } catch (Exception e) {
            log.error("Could not start local server on port " + Config.SERVER_PORT, e);
            // The dialog has a null parent so it appears on its own. Exiting with status 1 here
            // means no hook or tray icon is set up for a server that never started.
            JOptionPane.showMessageDialog(null,
                "Could not start local signing service on port " + Config.SERVER_PORT
                + ".\nPossibly another instance is already running.\n\n" + e.getMessage(),
                "SeldaVel PDF Signer", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            return;
        }

        // Registered only after a successful start, so the hook stops a running server whenever
        // the JVM terminates, including after System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "shutdown-hook"));

        // Tray icon — visible indicator that the service is running.
        installTrayIcon(server);

        log.info("{} v{} started. Listening on https://localhost:{}", Config.APP_NAME, Config.VERSION, Config.SERVER_PORT);

        // Keep the main thread alive.
        synchronized (Main.class) {
            // Waiting on the Main.class monitor parks main indefinitely. An interrupt is ignored
            // and simply lets main return.
            try { Main.class.wait(); } catch (InterruptedException ignored) {}
        }
    }

    private static void installTrayIcon(LocalHttpServer server) {
        // On headless or unsupported desktops the tray is skipped entirely, and the server stays
        // reachable only through its HTTPS endpoints.
        if (!SystemTray.isSupported()) {
            log.warn("System tray not supported; app will run without tray icon.");
            return;
        }
        // Build the tray icon on the AWT event thread.
        SwingUtilities.invokeLater(() -> {
            // Any exception while building or adding the icon is logged as a warning and
            // swallowed, so tray trouble never stops the server.
            try {
                Image icon = makeIconImage();
                PopupMenu menu = new PopupMenu();
                MenuItem statusItem = new MenuItem("SeldaVel Signer — listening on https://localhost:" + Config.SERVER_PORT);
                // Disabled so the item acts as a read-only status line rather than a clickable
                // action.
                statusItem.setEnabled(false);
                menu.add(statusItem);
                menu.addSeparator();
                MenuItem openWorkDir = new MenuItem("Open work folder");
                openWorkDir.addActionListener(e -> {
                    try {
                        Desktop.getDesktop().open(Config.WORK_DIR);
                    } catch (Exception ex) {
                        log.warn("Cannot open work dir: {}", ex.getMessage());
                    }
                });
                menu.add(openWorkDir);
                MenuItem exitItem = new MenuItem("Exit");
                exitItem.addActionListener(e -> {
                    server.stop();
                    System.exit(0);
                });
                menu.add(exitItem);
                final TrayIcon trayIcon = new TrayIcon(icon, Config.APP_NAME, menu);
                trayIcon.setImageAutoSize(true);
                trayIcon.addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e) {
                        // Only a double click shows the balloon message. Single clicks get no
                        // handling here.
                        if (e.getClickCount() == 2) {
                            trayIcon.displayMessage(Config.APP_NAME,
                                "Running on https://localhost:" + Config.SERVER_PORT,
                                TrayIcon.MessageType.INFO);
                        }
                    }
                });
                SystemTray.getSystemTray().add(trayIcon);
                log.info("Tray icon installed.");
            } catch (Exception e) {
                log.warn("Could not install tray icon: {}", e.getMessage());
            }
        });
    }

    /**
     * Returns the bundled PNG when it exists and decodes, otherwise a drawn 32x32 fallback, so it
     * never returns null.
     */
    private static Image makeIconImage() {
        // Prefer the bundled app icon.
        try {
            try (java.io.InputStream is = Main.class.getResourceAsStream("/app-icon.png")) {
                if (is != null) {
                    // ImageIO.read returns null for data it cannot decode, which drops through to
                    // the drawn fallback just like a missing resource does.
                    java.awt.image.BufferedImage loaded = javax.imageio.ImageIO.read(is);
                    if (loaded != null) {
                        log.info("Tray icon loaded from bundled app-icon.png");
                        return loaded;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Could not load bundled tray icon, falling back: {}", e.getMessage());
        }
        // Last-resort: simple Java2D purple circle with an "S".
        int size = 32;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size,
            java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
            java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(182, 109, 255));
        // Inset by 2 px on each side, giving a 28 px circle inside the 32 px image.
        g.fillOval(2, 2, size - 4, size - 4);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD, 16f));
        java.awt.FontMetrics fm = g.getFontMetrics();
        String s = "S";
        // Centres the glyph horizontally: for example, if "S" measures 10 px wide, tx = (32 - 10)
        // / 2 = 11.
        int tx = (size - fm.stringWidth(s)) / 2;
        // Centres the line box vertically, then moves down by the ascent because drawString takes
        // a baseline: with height 20 and ascent 15, ty = (32 - 20) / 2 + 15 = 21.
        int ty = (size - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(s, tx, ty);
        g.dispose();
        return img;
    }
}
