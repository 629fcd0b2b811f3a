/*
 * Runs the application as a system tray icon. The constructor reads the name and version from
 * ecs.config on the classpath and switches to Nimbus when it is installed. showTrayIcon loads and
 * scales the icon, attaches a popup menu and adds it to the tray; the tray, icon and scaled image
 * are kept in fields that the status window and hideTrayIcon read later. The menu opens the
 * known-certificates window or calls quit, which disposes that window, removes the icon and asks
 * the service to stop.
 */
package com.zaldenia.services.certificate.ui;

import com.zaldenia.services.certificate.service.Service;
import com.zaldenia.services.certificate.service.WebSocketServer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UI {

    private static final Logger logger = LoggerFactory.getLogger(UI.class);
    private static UI instance = null;

    /**
     * The first call constructs the UI and later calls return that same object.
     */
    public static UI getInstance() throws Exception {
        if (instance == null) {
            instance = new UI();
        }
        return instance;
    }

    private String appname;
    private String version;

    private SystemTray tray = null;
    private TrayIcon trayIcon = null;

    private ServiceStatusUI ssui = null;
    private Image iconImage;

    public UI() throws Exception {
        // If ecs.config is missing, getResource returns null and the openStream call fails, so
        // construction fails.
        URL configURL = UI.class.getClassLoader().getResource("ecs.config");
        Properties properties = new Properties();
        properties.load(configURL.openStream());
        version = properties.getProperty("ecs.version");
        appname = properties.getProperty("ecs.appname");
        try {
            // Returning as soon as Nimbus is set ends the constructor. If Nimbus is not installed,
            // the loop finishes and the current look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (Exception e) {
            // Setting Nimbus failed; fall back to the system look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
    }

    public void showTrayIcon() {
        try {
            // When the tray is unsupported, getSystemTray returns null and createTrayIcon then
            // fails on it. The exception is caught and logged, and no icon appears.
            tray = getSystemTray();
            trayIcon = createTrayIcon(tray);
            addMenus(trayIcon);
            addIconToTray(tray, trayIcon);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    public void hideTrayIcon() {
        // If icon creation failed, trayIcon may be null, and SystemTray.remove does nothing for a
        // null icon.
        if (tray != null) {
            tray.remove(trayIcon);
        }
    }

    private void addMenus(TrayIcon trayIcon) {
        MenuItem showStatusMenuItem = new MenuItem("Certificados conocidos...");
        // Font.decode(null) yields the default plain font, so the derived bold font differs from
        // it only in style.
        Font defaultFont = Font.decode(null);
        Font boldFont = defaultFont.deriveFont(Font.BOLD);
        showStatusMenuItem.setFont(boldFont);
        showStatusMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // Every click builds a fresh window on the event dispatch thread. The field keeps
                // only the latest one, so quit disposes just that window.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ssui = new ServiceStatusUI(appname + " v" + version);
                            // iconImage is the scaled image set by createTrayIcon, so the window
                            // reuses the tray icon.
                            ssui.setIconImage(iconImage);
                            ssui.setVisible(true);
                        } catch (Exception e) {
                            logger.error("", e);
                        }
                    }
                });
            }
        });

        MenuItem quitMenuItem = new MenuItem("Cerrar");
        quitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                quit();
            }
        });

        PopupMenu popupMenu = new PopupMenu();
        popupMenu.add(showStatusMenuItem);
        popupMenu.addSeparator();
        popupMenu.add(quitMenuItem);

        trayIcon.setPopupMenu(popupMenu);
    }

    /**
     * Steps run in order: close the window, remove the icon, then request a stop. A failed stop is
     * only logged, so the first two steps still take effect.
     */
    public void quit() {
        if (ssui != null) {
            ssui.dispose();
        }

        this.hideTrayIcon();

        Service service = new Service();
        try {
            service.requestStop();
            logger.info("service stopped");
        } catch (Exception e) {
            logger.error("Service is not running (" + e.getMessage() + ")");
        }
    }

    private SystemTray getSystemTray() {
        Toolkit.getDefaultToolkit();
        if (!SystemTray.isSupported()) {
            logger.error("No system tray support, application exiting.");
            return null;
        }
        // The tray is also stored in the field, which hideTrayIcon checks before removing the
        // icon.
        tray = SystemTray.getSystemTray();
        return tray;
    }

    private TrayIcon createTrayIcon(SystemTray tray) throws Exception {
        // The icon is looked up through WebSocketServer's class loader. If images/chip.png is
        // absent, ImageIO.read receives null and throws.
        URL ecsIcon = WebSocketServer.class.getClassLoader().getResource("images/chip.png");
        iconImage = ImageIO.read(ecsIcon);
        Dimension trayIconSize = tray.getTrayIconSize();
        // The image is scaled to whatever size the tray reports, and the scaled copy replaces
        // iconImage for later use by the status window.
        iconImage = iconImage.getScaledInstance(trayIconSize.width, trayIconSize.height, Image.SCALE_SMOOTH);
        trayIcon = new TrayIcon(iconImage);
        trayIcon.setToolTip(appname + " v" + version);

        return trayIcon;
    }

    private void addIconToTray(SystemTray tray, TrayIcon trayIcon) throws Exception {
        tray.add(trayIcon);
    }

    public static void main(String[] args) throws Exception {
        UI ui = UI.getInstance();
        ui.showTrayIcon();
        ui.hideTrayIcon();
    }
}
