/*
 * Builds a read-only Swing table with one row per certificate, drawn from every store the store
 * factory returns. Each row holds the certificate's store name and pretty name. The model keeps
 * the store in column 0 and the name in column 1, but the custom column model shows the name
 * first. Only one row can be selected at a time.
 */
package com.zaldenia.services.certificate.ui;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.store.CertificateStore;
import com.zaldenia.ng.certificate.store.CertificateStoreFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class CertificateTable extends JTable {

    public CertificateTable() throws Exception {
        // Any exception from the factory or from a store's getCertificates escapes the
        // constructor, so no table is built.
        List<CertificateStore> stores = new ArrayList<>(CertificateStoreFactory.getInstance().getCertificateStoresByName());
        List<Certificate> certificates = new ArrayList<>();

        for (CertificateStore store : stores) {
            certificates.addAll(store.getCertificates());
        }

        // The row count is the total over all stores, so two stores holding 3 and 2 certificates
        // give 5 rows of two cells each.
        Object[][] rows = new Object[certificates.size()][2];
        int i = 0;
        for (Certificate certificate : certificates) {
            rows[i][0] = certificate.getCertificateStore().getName();
            rows[i][1] = certificate.getPrettyName();
            i++;
        }

        Object[] headers = {"Store", "Name"};

        // With no default editor for Object cells, double-clicking a cell cannot start editing.
        this.setDefaultEditor(Object.class, null);
        ((DefaultTableCellRenderer) this.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);

        TableModel model = new DefaultTableModel(rows, headers);
        TableColumnModel columnModel = new DefaultTableColumnModel();

        // The first view column reads model index 1, the name, so names appear left of store names
        // without reordering the row data.
        TableColumn firstColumn = new TableColumn(1);
        firstColumn.setHeaderValue(headers[1]);
        columnModel.addColumn(firstColumn);

        TableColumn secondColumn = new TableColumn(0);
        secondColumn.setHeaderValue(headers[0]);
        columnModel.addColumn(secondColumn);

        ListSelectionModel selectionModel = new DefaultListSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The model must be set before the column model, because setModel rebuilds default columns
        // from the model and would replace the swapped order.
        this.setModel(model);
        this.setColumnModel(columnModel);
        this.setSelectionModel(selectionModel);
    }
}
