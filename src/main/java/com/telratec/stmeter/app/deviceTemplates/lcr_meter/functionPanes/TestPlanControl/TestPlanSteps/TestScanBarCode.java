/*
 * Represents a barcode-scanning step as a tree node whose children list the barcode fields, each
 * with its index range. The same child nodes are also kept in items. The scanned text is held in
 * completeCode, which Filename returns unchanged as the file name in Barcode mode.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.AddTestDialog.BarcodeField;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class TestScanBarCode extends TreeItem {
    public ArrayList<TreeItem> items    = new ArrayList<>();
    /**
     * Starts empty and is not filled by this class, so a file name built before it is assigned is
     * empty.
     */
    public String completeCode          = "";
    public String name;

    public TestScanBarCode(String name, ObservableList<BarcodeField> fields) {
        this.setValue(name);
        this.name = name;
        setFields(fields);
    }

    /**
     * Clears the tree children and items first. A field "Lot" with indices 2 and 7 shows as
     * "Lot [2-7]".
     */
    public void setFields(ObservableList<BarcodeField> fields){
        this.getChildren().clear();
        this.items.clear();
        for(BarcodeField barcodeField : fields){
            TreeItem treeItem = new TreeItem(barcodeField.getName()+" ["+barcodeField.getStartIndex()+"-"+barcodeField.getStopIndex()+"]");
            this.getChildren().add(treeItem);
            this.items.add(treeItem);
        }
    }

    @Override
    public String toString() {
        // Gives the step name as text instead of TreeItem's default description.
        return this.getValue().toString();
    }
}
