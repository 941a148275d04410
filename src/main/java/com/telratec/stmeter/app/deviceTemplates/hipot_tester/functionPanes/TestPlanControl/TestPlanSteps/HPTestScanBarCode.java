/*
 * Tree node for a barcode scan step whose children label each barcode field with its index range.
 * completeCode holds the scanned code, which HPFilename can use as a file name.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.AddTestDialog.HPBarcodeField;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class HPTestScanBarCode extends TreeItem {
    public String completeCode="";
    public ArrayList<TreeItem> items = new ArrayList<TreeItem>();
    ObservableList<HPBarcodeField> fields;
    public String name;
    public HPTestScanBarCode(String name,ObservableList<HPBarcodeField> fields)
    {
        setValue(name);
        this.name=name;
        setFields(fields);
    }

    public String toString(){
        return this.getValue().toString();
    }
    public void setFields(ObservableList<HPBarcodeField> fields)
    {
       // The children and the items list are cleared and refilled together so they stay in step. A
       // field "Serial" with indexes 0 and 5 shows "Serial [0-5]".
       getChildren().clear();
       items.clear();

       for(HPBarcodeField field : fields)
       {
          TreeItem item = new TreeItem(field.getName()+" ["+field.getStartIndex()+"-"+field.getStopIndex()+"]");
          getChildren().add(item);
          items.add(item);
       }


    }
    public ArrayList<TreeItem> getItems()
    {
        return items;
    }

}
