package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.TestPlanControl.TestPlanSteps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.TreeItem;

/**
 * Tree node describing how a test plan names its output file. The mode string picks which fields
 * are set and which generator getFilename uses; fields of other modes stay null or 0.
 */
public class Filename extends TreeItem {
    public String mode = "";
    public TreeItem modeItem;
    public String prefix;
    public TreeItem prefixItem;
    public int prefixNr;
    public TreeItem prefixNrItem;
    public int prefixInc;
    public TreeItem prefixIncItem;
    public TestScanBarCode barcode;
    public TreeItem barcodeItem;
    public TestProtocolAttribut attribute;
    public TreeItem attributeItem;


    //Date
    public Filename(String mode) {
        this.setValue("Filename");
        // Any other mode leaves this.mode empty and the node with no children.
        if(mode.equals("Date")) {
            this.mode = mode;
            this.modeItem    = new TreeItem("Mode: "+mode);
            this.getChildren().add(this.modeItem);
        }
    }
    public String genDateFilename(){
        Date dt = new Date();
        // Gives a two-digit day and month and a four-digit year, dash-separated. There is no time
        // part, so every run on the same day gets the same name.
        java.text.SimpleDateFormat ft = new java.text.SimpleDateFormat ("dd-MM-yyyy");
        return ft.format(dt);
    }

    //Prefix and Prefix+number
    public Filename(String mode, String prefix, int startNr, int incrNr) {
        this.setValue("Filename");
        if(mode.equals("Prefix")) {
            this.mode = mode;
            this.modeItem       = new TreeItem("Mode: "+mode);
            this.getChildren().add(this.modeItem);
            this.prefix         = prefix;
            this.prefixItem     = new TreeItem("Prefix: "+prefix);
            this.getChildren().add(this.prefixItem);
        }else if(mode.equals("Prefix + Number")){
            this.mode = mode;
            this.modeItem       = new TreeItem("Mode: "+mode);
            this.getChildren().add(this.modeItem);
            this.prefix         = prefix;
            this.prefixItem     = new TreeItem("Prefix: "+prefix);
            this.getChildren().add(this.prefixItem);
            this.prefixNr       = startNr;
            this.prefixNrItem   = new TreeItem("Start: "+this.prefixNr);
            this.getChildren().add(this.prefixNrItem);
            this.prefixInc       = incrNr;
            this.prefixIncItem   = new TreeItem("Increment: "+this.prefixInc);
            this.getChildren().add(this.prefixIncItem);
        }
    }
    /**
     * In "Prefix + Number" mode, prefixNr is stepped by prefixInc until no .pdf, .xlsx or .csv
     * file of that name exists in path (increment 0 keeps the number). For example, with prefix "run", start 3, increment 2
     * and run3.pdf present, the result is "run5". The advanced number is kept, so the next call
     * starts from it.
     */
    public String genPrefixFilename(String path){
        String name = "";
        if(this.mode.equals("Prefix + Number")) {
            if(!path.endsWith("/")){
                path = path + "/";
            }
            while(this.prefixInc != 0) {
                File pdfFile = new File(path+this.prefix + this.prefixNr+ ".pdf");
                File xlsxFile = new File(path+this.prefix + this.prefixNr+ ".xlsx");
                File csvFile = new File(path+this.prefix + this.prefixNr+ ".csv");
                // A directory with the candidate name counts as free. Only real files of these
                // extensions block a number.
                if ((!pdfFile.exists() || pdfFile.isDirectory()) && (!xlsxFile.exists() || xlsxFile.isDirectory()) && (!csvFile.exists() || csvFile.isDirectory())) {
                    break;
                } else {
                    this.prefixNr += this.prefixInc;
                }
            }
            name = this.prefix + this.prefixNr;
        }else{
            // Plain "Prefix" returns the prefix unchanged, without looking at path or existing
            // files.
            name = this.prefix;
        }
        return name;
    }

    //Barcode
    public Filename(String mode, TestScanBarCode barcode) {
        this.setValue("Filename");
        if(mode.equals("Barcode")) {
            this.mode = mode;
            this.modeItem       = new TreeItem("Mode: "+mode);
            this.getChildren().add(this.modeItem);
            this.barcode        = barcode;
            this.barcodeItem    = new TreeItem("Barcode step: "+this.barcode.name);
            this.getChildren().add(this.barcodeItem);
        }
    }
    /**
     * This is "" unless completeCode was assigned after the barcode step was built.
     */
    public String genBarcodeFilename(){
        return this.barcode.completeCode;
    }

    //Attribut
    public Filename(String mode, TestProtocolAttribut attribute) {
        this.setValue("Filename");
        if(mode.equals("Protocol Field")) {
            this.mode = mode;
            this.modeItem       = new TreeItem("Mode: "+mode);
            this.getChildren().add(this.modeItem);
            this.attribute        = attribute;
            this.attributeItem    = new TreeItem("Protocol Field step: "+this.attribute.getValue());
            this.getChildren().add(this.attributeItem);
        }
    }
    /**
     * A standard value takes precedence over the typed input. Its tree text includes the "Standard
     * value: " label, which is cut off.
     */
    public String genAttributFielname(){
        if(this.attribute.standardVal == null){
            return this.attribute.inputValue;
        }else {
            return this.attribute.standardVal.getValue().substring("Standard value: ".length());
        }
    }

    /**
     * An unrecognised mode yields "".
     */
    public String getFilename(String path){
        String filename = "";
        if(this.mode.equals("Date")){
            filename = genDateFilename();
        }else if(this.mode.equals("Prefix + Number") || this.mode.equals("Prefix")){
            filename = genPrefixFilename(path);
        }else if(this.mode.equals("Barcode")){
            filename = genBarcodeFilename();
        }else if(this.mode.equals("Protocol Field")){
            filename = genAttributFielname();
        }
        return filename;
    }
}
