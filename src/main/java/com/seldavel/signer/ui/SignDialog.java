/*
 * Runs a modal, two-step certificate choice and password entry before signing, and reports whether
 * the user chose to sign. showAndWait loads the certificate list and then loops.
 * SelectCertificateDialog shows the shared list with search, a PDF placement preview, and Browse
 * and Refresh buttons that call back into this controller. A chosen Windows MY certificate ends
 * the flow at once; any other entry opens PasswordDialog, whose Back result starts the loop again
 * with a new selection dialog. The controller owns the certificate list, so PFX entries loaded by
 * Browse survive Refresh and Back. getSelectedEntry and getEnteredPassword hold the result once
 * showAndWait has returned SIGN.
 */
package com.seldavel.signer.ui;

import com.seldavel.signer.model.Position;
import com.seldavel.signer.model.SignRequest;
import com.seldavel.signer.signing.CertificateManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Two-step sign flow:
 *   1) SelectCertificateDialog - search and pick a certificate
 *   2) PasswordDialog         - password entry with selected cert info
 *
 *   Certificates from the Windows MY store skip step 2.
 *   Cancel in either step cancels everything. "Back" in step 2 returns to step 1.
 */
public class SignDialog {

    /**
     * Palette shared by the nested dialogs and cards; it is package-private and static so the
     * static nested classes can use it without a SignDialog instance.
     */
    static final Color BG_DARK      = new Color(0x1E1E28);
    static final Color BG_CARD      = new Color(0x2A2A38);
    static final Color BG_CARD_HOV  = new Color(0x353548);
    static final Color BG_INPUT     = new Color(0x252532);
    static final Color BRAND        = new Color(0xB66DFF);
    static final Color BRAND_DARK   = new Color(0x9D52EB);
    static final Color TEXT_MAIN    = new Color(0xE8E8F0);
    static final Color TEXT_MUTED   = new Color(0x8A8AA0);
    static final Color OK_GREEN     = new Color(0x3FB950);
    static final Color BORDER_SOFT  = new Color(0x3A3A4A);

    // ---------------------------------------------------------------------
    // Public types
    // ---------------------------------------------------------------------
    public enum Outcome { SIGN, CANCEL }

    // ---------------------------------------------------------------------
    // Shared state
    // ---------------------------------------------------------------------
    private final Frame owner;

    /** The request this sign flow belongs to. */
    private final SignRequest req;

    /** The PDF being signed, shown in the placement preview; null when there is none yet. */
    private final File pdfFile;

    /**
     * Starts as CANCEL, so any exit from runFlow that does not set SIGN reports a cancel.
     */
    private Outcome outcome = Outcome.CANCEL;
    /**
     * Set on each pass through runFlow and replaced by the next choice after Back. It keeps the
     * last choice even when the password step ends in CANCEL.
     */
    private CertificateManager.Entry selectedEntry;
    /**
     * Null for Windows MY certificates. For other sources it is the array taken from the password
     * field, which is empty rather than null when the field was left blank.
     */
    private char[] enteredPassword;

    /** Single, live cert list shared by refresh, Browse-PFX and the selection dialog. */
    private List<CertificateManager.Entry> certList = new ArrayList<>();

    /**
     * Only stores its arguments; certificates are not loaded until showAndWait. req may be null,
     * in which case the selection dialog gives the preview an empty position list.
     */
    public SignDialog(Frame owner, File pdfFile, SignRequest req) {
        this.owner = owner;
        this.req   = req;
        this.pdfFile = pdfFile;
    }

    /**
     * Blocks until the flow ends, because each dialog is modal and setVisible does not return
     * until that dialog is disposed. Every call re-queries the Windows MY store and keeps the PFX
     * entries from earlier calls.
     */
    public Outcome showAndWait() {
        reloadCerts();
        runFlow();
        return outcome;
    }

    /**
     * Both getters return the stored references directly, so the caller gets the same password
     * array and can clear it after use.
     */
    public CertificateManager.Entry getSelectedEntry() { return selectedEntry; }
    public char[] getEnteredPassword()                { return enteredPassword; }

    // ---------------------------------------------------------------------
    // Flow controller
    // ---------------------------------------------------------------------
    private void reloadCerts() {
        // Keeps the PFX entries loaded earlier, because reading them again would need the password
        // entered at Browse time. The list is then rebuilt with a fresh Windows MY query in front.
        // Example: the list holds 2 store certificates and 1 PFX certificate, and a token with 1
        // more is plugged in; the reload gives 3 store entries followed by the same PFX entry. On
        // the first call the list is empty, so only store certificates appear.
        List<CertificateManager.Entry> fromPfx = certList.stream()
                .filter(e -> e.source == CertificateManager.Source.PFX_FILE).toList();
        // A new ArrayList replaces the field. A list obtained from getCertList before a reload is
        // therefore no longer the live one.
        certList = new ArrayList<>(CertificateManager.loadFromWindowsMY());
        certList.addAll(fromPfx);
    }

    private void runFlow() {
        // Each pass builds a fresh selection dialog. Back therefore shows the current shared list
        // but clears any search text and radio choice.
        while (true) {
            SelectCertificateDialog select = new SelectCertificateDialog(owner, this);
            // Set before showing so the modal dialog is not hidden behind other windows; the
            // dialog's constructor sets it as well.
            select.setAlwaysOnTop(true);
            select.toFront();
            select.requestFocus();
            // Modal, so this returns only after the dialog has disposed itself with result and
            // chosen already set.
            select.setVisible(true);
            // Closing the window with the title-bar button leaves result at its CANCEL default, so
            // it is handled like the Cancel button.
            if (select.result == SelectCertificateDialog.Result.CANCEL) {
                outcome = Outcome.CANCEL; return;
            }
            selectedEntry = select.chosen;

            // Store certificates need no password here, so the password step is skipped.
            // enteredPassword is set to null rather than left over from an earlier run.
            if (selectedEntry.source == CertificateManager.Source.WINDOWS_MY) {
                enteredPassword = null;
                outcome = Outcome.SIGN; return;
            }

            PasswordDialog pwd = new PasswordDialog(owner, selectedEntry);
            pwd.setAlwaysOnTop(true);
            pwd.toFront();
            pwd.requestFocus();
            pwd.setVisible(true);
            // Back loops to a new selection dialog, where selectedEntry is either overwritten or
            // the flow ends as CANCEL.
            if (pwd.result == PasswordDialog.Result.BACK)   continue;
            if (pwd.result == PasswordDialog.Result.CANCEL) { outcome = Outcome.CANCEL; return; }
            // A blank entry arrives as an empty array and still counts as SIGN.
            enteredPassword = pwd.password;
            outcome = Outcome.SIGN;
            return;
        }
    }

    // ---------------------------------------------------------------------
    // Operations callable from inside dialogs
    // ---------------------------------------------------------------------

    /** Browse for a PFX, append its certs to the shared list, return the updated list. */
    List<CertificateManager.Entry> browsePfxAndAppend(Window parent) {
        // A new chooser is made on each call, so it opens in the default directory rather than the
        // last one used.
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("PFX / PKCS#12 files (*.pfx, *.p12)", "pfx", "p12"));
        // Every early exit returns the unchanged shared list, so a caller can always repopulate
        // from the return value.
        if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return certList;

        File pfx = fc.getSelectedFile();
        String pwd = JOptionPane.showInputDialog(parent,
                "Enter password for:\n" + pfx.getName(),
                "PFX Password", JOptionPane.PLAIN_MESSAGE);
        // Null only when the input dialog is cancelled or closed; an empty entry is passed on as
        // an empty char array.
        if (pwd == null) return certList;
        try {
            // Entries are appended as returned, with no check against those already listed, so
            // loading the same file twice lists its certificates twice.
            List<CertificateManager.Entry> entries =
                    CertificateManager.loadFromPfx(pfx, pwd.toCharArray());
            // addAll runs only after loadFromPfx returns. When the load throws, the list stays
            // exactly as it was before.
            certList.addAll(entries);
        } catch (IOException ioe) {
            // An IOException is reported as a wrong password or damaged file; any other exception
            // shows its own message instead.
            JOptionPane.showMessageDialog(parent,
                    "Wrong password or corrupt PFX file.",
                    "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent,
                    "Failed to load PFX: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        return certList;
    }

    /** Re-query Windows MY store (after plugging in new tokens) and return the fresh list. */
    List<CertificateManager.Entry> refreshCerts() { reloadCerts(); return certList; }

    /** Return the current cumulative cert list. */
    List<CertificateManager.Entry> getCertList() { return certList; }
    SignRequest getRequest() { return req; }
    File getPdfFile() { return pdfFile; }

    // =====================================================================
    // FLOW 1
    // =====================================================================
    /** Flow 1 - Select Certificate. Search, list, Browse / Refresh / Cancel / Select. */
    static class SelectCertificateDialog extends JDialog {

        enum Result { SELECT, CANCEL }
        /**
         * Stays CANCEL unless Select finds a selected card that is visible, which also covers
         * closing the window.
         */
        Result result = Result.CANCEL;
        /**
         * Null unless result is SELECT.
         */
        CertificateManager.Entry chosen;

        private final SignDialog controller;
        private final JPanel  listPanel  = new JPanel();
        private final JLabel  countLabel = new JLabel();
        private final JTextField searchField = new JTextField();
        private final JButton selectBtn  = new JButton("Select");
        private final ButtonGroup radioGroup = new ButtonGroup();
        /**
         * Cards for the current list, in list order. populateList rebuilds them; the filter and
         * the Select button walk them.
         */
        private final List<CertCard> cards = new ArrayList<>();
        private final PdfPreviewPanel preview;
        private final JLabel pageLabel = new JLabel();

        SelectCertificateDialog(Frame owner, SignDialog controller) {
            super(owner, "Select Certificate for Signing", true);
            this.controller = controller;
            SignRequest req = controller.getRequest();
            // A null request or a null position list becomes an empty list for the preview.
            List<Position> positions = req != null && req.positions != null ? req.positions : List.of();
            this.preview = new PdfPreviewPanel(controller.getPdfFile(), positions);
            // Order matters here. The preview must exist before buildLayout adds it to the east
            // pane. populateList must run after buildLayout, because it fills the panel, radio
            // group and labels that buildLayout set up.
            buildLayout();
            populateList(controller.getCertList());

            setSize(1060, 560);
            setLocationRelativeTo(null);
            setAlwaysOnTop(true);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            getContentPane().setBackground(BG_DARK);
        }

        private void buildLayout() {
            setLayout(new BorderLayout());

            // Header + search ------------------------------------------------
            JPanel header = new JPanel();
            header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
            header.setBackground(BG_DARK);
            header.setBorder(new EmptyBorder(18, 22, 12, 22));

            JLabel title = new JLabel("Select Certificate for Signing");
            title.setForeground(TEXT_MAIN);
            title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
            title.setAlignmentX(LEFT_ALIGNMENT);

            JLabel sub = new JLabel("Choose a certificate to use for this operation");
            sub.setForeground(TEXT_MUTED);
            sub.setFont(sub.getFont().deriveFont(12f));
            sub.setAlignmentX(LEFT_ALIGNMENT);
            sub.setBorder(new EmptyBorder(4, 0, 12, 0));

            // These are look-and-feel client properties; a look-and-feel that does not read these
            // keys ignores them.
            searchField.putClientProperty("JTextField.placeholderText",
                    "Search certificates by name or issuer...");
            searchField.putClientProperty("JTextField.showClearButton", true);
            searchField.setBackground(BG_INPUT);
            searchField.setForeground(TEXT_MAIN);
            searchField.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(BORDER_SOFT, 1, true),
                    new EmptyBorder(8, 10, 8, 10)));
            searchField.setAlignmentX(LEFT_ALIGNMENT);
            // Caps the height under BoxLayout so the field stretches across the header but not
            // downward.
            searchField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            // Every insert or removal in the field, including one made with the clear button,
            // reruns the filter at once.
            searchField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate (DocumentEvent e) { applyFilter(); }
                public void removeUpdate (DocumentEvent e) { applyFilter(); }
                public void changedUpdate(DocumentEvent e) { applyFilter(); }
            });

            header.add(title);
            header.add(sub);
            header.add(searchField);
            add(header, BorderLayout.NORTH);

            // List (scrollable) ----------------------------------------------
            listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
            listPanel.setBackground(BG_DARK);
            listPanel.setBorder(new EmptyBorder(4, 22, 8, 22));

            JScrollPane scroll = new JScrollPane(listPanel);
            scroll.setBorder(null);
            scroll.setBackground(BG_DARK);
            scroll.getViewport().setBackground(BG_DARK);
            scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scroll.getVerticalScrollBar().setUnitIncrement(20);
            add(scroll, BorderLayout.CENTER);

            // Footer ---------------------------------------------------------
            JPanel footer = new JPanel(new BorderLayout());
            footer.setBackground(BG_DARK);
            footer.setBorder(new EmptyBorder(10, 22, 16, 22));

            countLabel.setForeground(TEXT_MUTED);
            countLabel.setFont(countLabel.getFont().deriveFont(12f));
            footer.add(countLabel, BorderLayout.WEST);

            JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            btns.setOpaque(false);

            JButton browseBtn  = mkSecondaryBtn("Browse PFX...");
            // browsePfxAndAppend changes the shared list in place, so its return value can be
            // ignored and the list read again. The repopulate then drops the previous radio
            // choice.
            browseBtn.addActionListener(e -> {
                controller.browsePfxAndAppend(this);
                populateList(controller.getCertList());
            });
            JButton refreshBtn = mkSecondaryBtn("Refresh");
            // Refresh replaces the controller's list object, so the returned list is used rather
            // than one fetched earlier.
            refreshBtn.addActionListener(e -> populateList(controller.refreshCerts()));
            JButton cancelBtn  = mkSecondaryBtn("Cancel");
            cancelBtn.addActionListener(e -> { result = Result.CANCEL; dispose(); });

            selectBtn.setBackground(BRAND);
            selectBtn.setForeground(Color.WHITE);
            selectBtn.setBorder(new EmptyBorder(8, 20, 8, 20));
            selectBtn.setFocusPainted(false);
            // Disabled until a radio is chosen, and disabled again after every repopulate because
            // the rebuilt group starts unselected.
            selectBtn.setEnabled(false);
            // At most one radio in the group is selected, and Select acts on that card only if it
            // is visible. If the search has hidden the selected card, clicking does nothing and
            // the dialog stays open.
            selectBtn.addActionListener(e -> {
                for (CertCard c : cards) {
                    if (c.radio.isSelected() && c.isVisible()) {
                        chosen = c.entry;
                        result = Result.SELECT;
                        dispose();
                        return;
                    }
                }
            });

            btns.add(browseBtn);
            btns.add(refreshBtn);
            btns.add(cancelBtn);
            btns.add(selectBtn);
            footer.add(btns, BorderLayout.EAST);

            add(footer, BorderLayout.SOUTH);

            // Placement preview ----------------------------------------------
            JPanel previewPane = new JPanel(new BorderLayout(0, 8));
            previewPane.setBackground(BG_DARK);
            previewPane.setBorder(new EmptyBorder(18, 0, 12, 22));
            // Under BorderLayout EAST only the preferred width of 340 is used; the height of 0 is
            // ignored and the pane stretches to the dialog's height.
            previewPane.setPreferredSize(new Dimension(340, 0));
            previewPane.add(preview, BorderLayout.CENTER);
            JPanel nav = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
            nav.setOpaque(false);
            JButton prevBtn = mkSecondaryBtn("Prev");
            // The page number is passed on without a range check; the label then shows whatever
            // page the preview reports.
            prevBtn.addActionListener(e -> showPage(preview.getCurrentPage() - 1));
            JButton nextBtn = mkSecondaryBtn("Next");
            nextBtn.addActionListener(e -> showPage(preview.getCurrentPage() + 1));
            pageLabel.setForeground(TEXT_MUTED);
            nav.add(prevBtn);
            nav.add(pageLabel);
            nav.add(nextBtn);
            previewPane.add(nav, BorderLayout.SOUTH);
            add(previewPane, BorderLayout.EAST);
            // Sets the label once the preview exists, before any navigation.
            updatePageLabel();
        }

        /**
         * The label is read back from the preview after setPage, so it shows the page the preview
         * actually kept.
         */
        private void showPage(int page) {
            preview.setPage(page);
            updatePageLabel();
        }

        private void updatePageLabel() {
            pageLabel.setText("Page " + preview.getCurrentPage() + " of " + preview.getPageCount());
        }

        @Override
        public void dispose() {
            // Closes the preview on every path that disposes the dialog: Select, Cancel and the
            // close button through DISPOSE_ON_CLOSE.
            preview.close();
            super.dispose();
        }

        private JButton mkSecondaryBtn(String text) {
            JButton b = new JButton(text);
            b.setBackground(BG_CARD);
            b.setForeground(TEXT_MAIN);
            b.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(BORDER_SOFT, 1, true),
                    new EmptyBorder(7, 16, 7, 16)));
            b.setFocusPainted(false);
            return b;
        }

        /**
         * Rebuilds all cards from scratch for the given list, so the previous radio choice is
         * lost.
         */
        private void populateList(List<CertificateManager.Entry> list) {
            listPanel.removeAll();
            cards.clear();
            // A copy: removing from the group while walking its live elements would skip every other one.
            Collections.list(radioGroup.getElements()).forEach(radioGroup::remove);

            // An empty list shows a centred hint instead. cards stays empty, so the filter and the
            // Select button find nothing.
            if (list.isEmpty()) {
                JLabel empty = new JLabel(
                        "<html><div style='text-align:center;'>"
                      + "No certificates found.<br>"
                      + "<span style='color:#8a8aa0;'>Plug in your USB DSC or load a PFX file.</span>"
                      + "</div></html>", JLabel.CENTER);
                empty.setForeground(TEXT_MAIN);
                empty.setAlignmentX(0.5f);
                empty.setBorder(new EmptyBorder(60, 20, 60, 20));
                listPanel.add(empty);
            } else {
                for (CertificateManager.Entry e : list) {
                    CertCard card = new CertCard(e);
                    radioGroup.add(card.radio);
                    // Any radio action enables Select. CertCard's click handler calls this
                    // listener directly, because setSelected alone fires no action event.
                    card.radio.addActionListener(ev -> selectBtn.setEnabled(true));
                    cards.add(card);
                    listPanel.add(card);
                    listPanel.add(Box.createVerticalStrut(8));
                }
            }
            // The plural is chosen from the size: 1 gives "1 certificate available", while 3 gives
            // "3 certificates available".
            countLabel.setText(list.size() + " certificate" + (list.size() == 1 ? "" : "s") + " available");
            // Reapplies a non-blank search to the new cards. The count label then shows the
            // filtered "shown" count instead of the total.
            if (!searchField.getText().isBlank()) applyFilter();
            // Disabled after the filter as well, since the new radios start unselected.
            selectBtn.setEnabled(false);
            listPanel.revalidate();
            listPanel.repaint();
        }

        private void applyFilter() {
            // Performs a case-insensitive substring match of the trimmed query against each card's
            // lowercased name and issuer, joined by a space. Example: name "Signer One" and issuer
            // "Test CA" give "signer one test ca". The query " Test " becomes "test" and matches,
            // and "one test" also matches across the two fields.
            String q = searchField.getText().trim().toLowerCase();
            int visible = 0;
            for (CertCard c : cards) {
                // An empty query shows every card.
                boolean match = q.isEmpty() || c.matchesQuery(q);
                c.setVisible(match);
                if (match) visible++;
            }
            // Selection is not rechecked here, so Select can stay enabled while its card is
            // hidden.
            countLabel.setText(visible + " certificate" + (visible == 1 ? "" : "s") + " shown");
        }
    }

    // =========================================================================
    // Card component used in the cert list
    // =========================================================================
    static class CertCard extends JPanel {
        /**
         * The entry this card stands for; the Select button reads it when this card's radio is
         * chosen.
         */
        final CertificateManager.Entry entry;
        final JRadioButton radio = new JRadioButton();
        /**
         * Lowercased once at construction, so applyFilter only has to lowercase the query.
         */
        private final String searchBlob;

        CertCard(CertificateManager.Entry entry) {
            this.entry = entry;
            // The label and the search text both use the strings returned by extractCN for the
            // subject and issuer names.
            String cn     = CertificateManager.Entry.extractCN(entry.cert.getSubjectX500Principal().getName());
            String issuer = CertificateManager.Entry.extractCN(entry.cert.getIssuerX500Principal().getName());
            // The pattern gives an abbreviated month, a day without a leading zero and a
            // four-digit year. The month name comes from the default locale.
            String validTo = new SimpleDateFormat("MMM d, yyyy").format(entry.cert.getNotAfter());
            this.searchBlob = (cn + " " + issuer).toLowerCase();

            setLayout(new BorderLayout(12, 0));
            setBackground(BG_CARD);
            setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(BORDER_SOFT, 1, true),
                    new EmptyBorder(14, 16, 14, 16)));
            // The maximum height stops BoxLayout from stretching the card vertically while still
            // letting it fill the list width.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
            setAlignmentX(LEFT_ALIGNMENT);

            radio.setBackground(BG_CARD);
            radio.setOpaque(false);
            add(radio, BorderLayout.WEST);

            JPanel center = new JPanel();
            center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
            center.setOpaque(false);

            JLabel name = new JLabel(cn);
            name.setForeground(TEXT_MAIN);
            name.setFont(name.getFont().deriveFont(Font.BOLD, 14f));
            name.setAlignmentX(LEFT_ALIGNMENT);

            JLabel by = new JLabel("Issued by: " + issuer);
            by.setForeground(TEXT_MUTED);
            by.setFont(by.getFont().deriveFont(12f));
            by.setAlignmentX(LEFT_ALIGNMENT);
            by.setBorder(new EmptyBorder(4, 0, 6, 0));

            JLabel valid = new JLabel("Valid until: " + validTo);
            valid.setForeground(OK_GREEN);
            valid.setFont(valid.getFont().deriveFont(Font.BOLD, 12f));
            valid.setAlignmentX(LEFT_ALIGNMENT);

            center.add(name);
            center.add(by);
            center.add(valid);
            add(center, BorderLayout.CENTER);

            // Clicking the card selects its radio. setSelected fires no ActionEvent, so the first
            // registered listener, the one populateList adds to enable Select, is called by hand.
            // With no listener attached, only the radio is selected.
            MouseAdapter clickAny = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    radio.setSelected(true);
                    if (radio.getActionListeners().length > 0)
                        radio.getActionListeners()[0].actionPerformed(
                                new ActionEvent(radio, 0, ""));
                }
                // setBackground here is the card's own, so hovering over the inner panel or the
                // name label recolours the whole card.
                @Override public void mouseEntered(MouseEvent e) { setBackground(BG_CARD_HOV); }
                @Override public void mouseExited(MouseEvent e)  { setBackground(BG_CARD); }
            };
            // Also registered on the inner panel and the name label, so clicks on them select the
            // card too.
            addMouseListener(clickAny);
            center.addMouseListener(clickAny);
            name.addMouseListener(clickAny);
        }

        boolean matchesQuery(String q) {
            return searchBlob.contains(q);
        }
    }

    // =====================================================================
    // FLOW 2
    // =====================================================================
    /**
     * Flow 2 - Enter Password / PIN with a recap of the selected certificate.
     * Apply proceeds; Back returns to flow 1; Cancel terminates the whole sign flow.
     */
    static class PasswordDialog extends JDialog {

        enum Result { APPLY, BACK, CANCEL }
        /**
         * Stays CANCEL unless a button changes it, so closing the window counts as Cancel.
         */
        Result result = Result.CANCEL;
        /**
         * Set only by Apply; null after Back or Cancel.
         */
        char[] password;

        /**
         * Builds the recap, the password field and the buttons. Each button stores its result and
         * disposes the dialog, which returns control to runFlow.
         */
        PasswordDialog(Frame owner, CertificateManager.Entry entry) {
            super(owner, "Enter Password", true);
            getContentPane().setBackground(BG_DARK);
            setLayout(new BorderLayout());

            // Header ---------------------------------------------------------
            JPanel header = new JPanel();
            header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
            header.setBackground(BG_DARK);
            header.setBorder(new EmptyBorder(20, 24, 8, 24));

            JLabel title = new JLabel("Enter Password / PIN");
            title.setForeground(TEXT_MAIN);
            title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
            title.setAlignmentX(LEFT_ALIGNMENT);
            header.add(title);

            JLabel sub = new JLabel("You're signing with the certificate below");
            sub.setForeground(TEXT_MUTED);
            sub.setFont(sub.getFont().deriveFont(12f));
            sub.setAlignmentX(LEFT_ALIGNMENT);
            sub.setBorder(new EmptyBorder(4, 0, 12, 0));
            header.add(sub);

            // Selected cert recap --------------------------------------------
            String cn     = CertificateManager.Entry.extractCN(entry.cert.getSubjectX500Principal().getName());
            String issuer = CertificateManager.Entry.extractCN(entry.cert.getIssuerX500Principal().getName());

            JPanel certBox = new JPanel();
            certBox.setLayout(new BoxLayout(certBox, BoxLayout.Y_AXIS));
            certBox.setBackground(BG_CARD);
            certBox.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(BORDER_SOFT, 1, true),
                    new EmptyBorder(12, 14, 12, 14)));
            certBox.setAlignmentX(LEFT_ALIGNMENT);
            // The height cap keeps the recap box from growing in the vertical BoxLayout.
            certBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));

            JLabel nameL = new JLabel(cn);
            nameL.setForeground(TEXT_MAIN);
            nameL.setFont(nameL.getFont().deriveFont(Font.BOLD, 13f));
            nameL.setAlignmentX(LEFT_ALIGNMENT);
            certBox.add(nameL);

            JLabel byL = new JLabel("Issued by: " + issuer);
            byL.setForeground(TEXT_MUTED);
            byL.setFont(byL.getFont().deriveFont(11f));
            byL.setAlignmentX(LEFT_ALIGNMENT);
            byL.setBorder(new EmptyBorder(3, 0, 0, 0));
            certBox.add(byL);

            header.add(certBox);
            add(header, BorderLayout.NORTH);

            // Center: password ----------------------------------------------
            JPanel center = new JPanel(new GridBagLayout());
            center.setBackground(BG_DARK);
            center.setBorder(new EmptyBorder(18, 24, 8, 24));

            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0; gc.gridy = 0; gc.anchor = GridBagConstraints.WEST;
            gc.insets = new Insets(0, 0, 6, 0);
            JLabel lbl = new JLabel("Password / PIN");
            lbl.setForeground(TEXT_MAIN);
            lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 12f));
            center.add(lbl, gc);

            // The constraints object is reused, so fill and weightx carry over to row 2 and the
            // hint also spans the width.
            gc.gridy = 1; gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1.0;
            JPasswordField pwdField = new JPasswordField();
            pwdField.setBackground(BG_INPUT);
            pwdField.setForeground(TEXT_MAIN);
            pwdField.setCaretColor(TEXT_MAIN);
            pwdField.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(BORDER_SOFT, 1, true),
                    new EmptyBorder(10, 12, 10, 12)));
            pwdField.setPreferredSize(new Dimension(400, 42));
            center.add(pwdField, gc);

            // Rows 0 and 1 share the 6-pixel bottom inset; the hint row replaces it with an
            // 8-pixel top inset.
            gc.gridy = 2; gc.insets = new Insets(8, 0, 0, 0);
            JLabel hint = new JLabel("<html><span style='color:#8a8aa0; font-size:11px;'>"
                    + "Leave blank for USB DSC tokens - Windows will prompt for the PIN."
                    + "</span></html>");
            center.add(hint, gc);

            add(center, BorderLayout.CENTER);

            // Footer ---------------------------------------------------------
            JPanel footer = new JPanel(new BorderLayout());
            footer.setBackground(BG_DARK);
            footer.setBorder(new EmptyBorder(12, 24, 18, 24));

            JButton backBtn = new JButton("Back");
            backBtn.setBackground(BG_CARD);
            backBtn.setForeground(TEXT_MAIN);
            backBtn.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(BORDER_SOFT, 1, true),
                    new EmptyBorder(8, 16, 8, 16)));
            backBtn.setFocusPainted(false);
            // Back disposes without reading the field, so password stays null.
            backBtn.addActionListener(e -> { result = Result.BACK; dispose(); });
            footer.add(backBtn, BorderLayout.WEST);

            JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            right.setOpaque(false);

            JButton cancelBtn = new JButton("Cancel");
            cancelBtn.setBackground(BG_CARD);
            cancelBtn.setForeground(TEXT_MAIN);
            cancelBtn.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(BORDER_SOFT, 1, true),
                    new EmptyBorder(8, 16, 8, 16)));
            cancelBtn.setFocusPainted(false);
            cancelBtn.addActionListener(e -> { result = Result.CANCEL; dispose(); });

            JButton applyBtn = new JButton("Apply Signature");
            applyBtn.setBackground(BRAND);
            applyBtn.setForeground(Color.WHITE);
            applyBtn.setBorder(new EmptyBorder(8, 22, 8, 22));
            applyBtn.setFocusPainted(false);
            applyBtn.addActionListener(e -> {
                // getPassword returns a new array on each call; blank input gives a zero-length
                // array, not null.
                password = pwdField.getPassword();
                result = Result.APPLY;
                dispose();
            });

            right.add(cancelBtn);
            right.add(applyBtn);
            footer.add(right, BorderLayout.EAST);
            add(footer, BorderLayout.SOUTH);

            setSize(520, 380);
            setLocationRelativeTo(null);
            setAlwaysOnTop(true);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // Queued on the event thread. setVisible on the modal dialog keeps processing events,
            // so this runs once the dialog is showing and the field can take focus.
            SwingUtilities.invokeLater(pwdField::requestFocusInWindow);
        }
    }

}
