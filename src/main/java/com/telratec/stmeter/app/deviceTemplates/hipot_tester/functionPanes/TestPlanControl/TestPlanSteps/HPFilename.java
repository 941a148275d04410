/*
 * Names the output files of a hipot test plan and shows the chosen naming in a tree. Each
 * constructor handles one or two mode strings and, only when the string matches, stores the mode
 * and its settings and adds labelled child items. getFilename dispatches on the stored mode to one
 * generator: the date, a fixed prefix, a prefix plus a number stepped past existing .pdf, .xlsx
 * and .csv files, a barcode step's code, or a protocol field's value. The numbered mode keeps
 * state between calls in prefixNr.
 */
package com.telratec.stmeter.app.deviceTemplates.hipot_tester.functionPanes.TestPlanControl.TestPlanSteps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.TreeItem;

public class HPFilename extends TreeItem {
    /**
     * mode stays empty when a constructor gets a mode string it does not handle, and getFilename
     * then returns an empty string. prefix is null until a prefix constructor sets it.
     */
    public String mode="",prefix;
    public TreeItem modeItem,prefixItem;
    /**
     * prefixNr is the next number to try and is changed by genPrefixFilename. prefixInc is the
     * step and is set only in "Prefix + Number" mode.
     */
    public int prefixNr, prefixInc;
    public TreeItem prefixNrItem, prefixIncItem;
    public HPTestScanBarCode barcode;
    public TreeItem barcodeItem;
    public HPTestProtocolAttribut attribute;
    public TreeItem attributeItem;

    public HPFilename(String mode)
    {

        setValue("Filename");
        if(mode.equals("Date"))
        {
            this.mode=mode;
            modeItem = new TreeItem("Mode: "+mode);
            getChildren().add(modeItem);

        }
    }

    public String genDateFilename()
    {
        Date dt = new Date();
        // Day, month and four-digit year joined by hyphens, taken in the default time zone. Unlike
        // the numbered prefix mode, no folder is checked.
        SimpleDateFormat ft=  new SimpleDateFormat ("dd-MM-yyyy");
        return ft.format(dt);
    }

    /**
     * Serves both prefix modes. Plain "Prefix" stores only the prefix, so startNr and incrNr are
     * ignored there and prefixNr and prefixInc stay 0.
     */
    public HPFilename(String mode,String prefix,int startNr,int incrNr)
    {
        setValue("Filename");
        if(mode.equals("Prefix"))
        {
            this.mode=mode;
            modeItem = new TreeItem("Mode: "+mode);
            getChildren().add(modeItem);

            this.prefix=prefix;
            prefixItem= new TreeItem("Prefix: "+prefix);
            getChildren().add(prefixItem);

        }
        else if(mode.equals("Prefix + Number"))
        {
            this.mode=mode;

            modeItem = new TreeItem("Mode: "+mode);
            getChildren().add(modeItem);

            this.prefix=prefix;
            prefixItem= new TreeItem("Prefix + Number: "+prefix);
            getChildren().add(prefixItem);

            this.prefixNr=startNr;
            prefixNrItem= new TreeItem("Start: "+prefixNr);
            getChildren().add(prefixNrItem);

            this.prefixInc=incrNr;
            prefixIncItem= new TreeItem("Increment: "+prefixInc);
            getChildren().add(prefixIncItem);

        }

    }
    public String genPrefixFilename(String path)
    {

       // prefixNr moves forward by prefixInc until no prefix+number+".pdf", ".xlsx" or ".csv" exists
       // in path (increment 0 keeps the number). The new number is kept for the next call. Example:
       // prefix "P", start 1, increment 2, and only P1.pdf exists, so the result is "P3".
       if(mode.equals("Prefix + Number"))
       {
           // A missing trailing slash is added so the prefix is joined as a file inside the
           // folder, e.g. "out" becomes "out/".
           String folder=path;
           if(!folder.endsWith("/"))
               folder+="/";
           // advance the number until no pdf, xlsx or csv file with that name exists
           while(prefixInc != 0)
           {
               File pdfFile = new File(folder+prefix+prefixNr+".pdf");
               File xlsxFile = new File(folder+prefix+prefixNr+".xlsx");
               File csvFile = new File(folder+prefix+prefixNr+".csv");
               // A directory with the candidate name does not count as taken.
               if(pdfFile.exists() && !pdfFile.isDirectory()) {
                   /* Exists */
                   prefixNr+=prefixInc;
               }
               else if((xlsxFile.exists() && !xlsxFile.isDirectory()) || (csvFile.exists() && !csvFile.isDirectory())) {
                   prefixNr+=prefixInc;
               }
               else
                   break;
           }
            return prefix+prefixNr;
       }
       else
       {
           // Any mode other than "Prefix + Number", including plain "Prefix", returns the prefix
           // unchanged without looking at the folder.
           return prefix;
       }
    }
    public HPFilename(String mode, HPTestScanBarCode barcode)
    {
        setValue("Filename");
        if(mode.equals("Barcode"))
        {
            this.mode=mode;
            modeItem = new TreeItem("Mode: "+mode);
            getChildren().add(modeItem);
            this.barcode=barcode;
            barcodeItem= new TreeItem("Barcode step: "+barcode.name);
            getChildren().add(barcodeItem);
        }
    }
    /**
     * Returns the barcode step's completeCode as held at call time. Its initial value is an empty
     * string.
     */
    public String genBarcodeFilename()
    {
        return barcode.completeCode;
    }
    public HPFilename(String mode,HPTestProtocolAttribut attribute)
    {
        setValue("Filename");
        if(mode.equals("Protocol Field"))
        {
            this.mode=mode;
            modeItem = new TreeItem("Mode: "+mode);
            getChildren().add(modeItem);
            this.attribute=attribute;
            attributeItem= new TreeItem("Protocol Field step: "+attribute.name);
            getChildren().add(attributeItem);
        }
    }
    /**
     * A standard value wins over the typed input. It returns the child item's text without its
     * "Standard value: " label.
     */
    public String genAttributFielname()
    {
        if(attribute.standardVal==null)
            return attribute.inputValue;
        else
            return attribute.standardVal.getValue().substring("Standard value: ".length());
    }
    /**
     * path is used only by the two prefix modes. An unmatched or empty mode yields an empty
     * string.
     */
    public String getFilename(String path)
    {
        String filename="";
        if(mode.equals("Date"))
            filename=genDateFilename();
        else if(mode.equals("Prefix + Number") || mode.equals("Prefix"))
            filename=genPrefixFilename(path);
        else if(mode.equals("Barcode"))
            filename=genBarcodeFilename();
        else if(mode.equals("Protocol Field"))
            filename=genAttributFielname();
        return filename;
    }
}
