/*
 * Swing window that turns a typed list of segments into a binary trainer workout file, and turns
 * existing workout files, GPX tracks and HRM recordings back into that list, with an altitude
 * chart for distance/slope workouts. The text area ta is the meeting point: the readers fill it
 * with "length, value" lines, and convertToFile parses it into the parallel lists len and slp
 * before writing header, name, type, fixed bytes, count, fixed bytes and segments in that order,
 * which the readers walk back with matching skips. The bytes meas and scale, set from the type
 * combo by getScaleMeasure or from a file by getWorkoutType, choose between the distance and time
 * parsers and readers. GPX and HRM input go through getLines, which cuts the track into segments
 * of the chosen granularity, and the setWorkoutInfo methods fill the totals and chart arrays that
 * showWorkoutInfo, InfoPanel and paintInfo draw. Workout files and chart images are written under
 * the relative directory "output".
 */
package de.alsaren.pgmf;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import de.alsaren.tools.IniReader;
import de.alsaren.tools.Tools;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Main window; all working state lives in public fields so the nested InfoPanel and DnDText
 * classes and the listeners can read and change it, and a call that reads a field depends on an
 * earlier call having filled it.
 */
public class PGMF extends javax.swing.JFrame 
{
        /** Header bytes written at the start of each workout file. */
        public int[] header={0xE8,3,100,0,2,0,0,0,0xF2,3,100,0,1,0,0,0,
        70,0,0,0,
        0x7B,0x23,0x2F,0xf1,
        };

        /** Fixed bytes written after the workout type. */
        public int[] dummy2={0,0,0,0,
        0,0,0,0,
        0,0,0,0,
        0,0,0,0,
        0,0,0,0,
        0,0,0,0,
        0,0,0,
        252,3,100,0};

        /** Fixed bytes written after the segment count. */
        public int[] dummy3={12,0,0,0};

        /** Fixed bytes written after each segment. */
        public int[] dummy4={64,128,0,0};

        /** Workout in text field: Distance, Slope. */
        public String descDS="Define your workout in this field. "+
        "Each line you enter represents one segment of the resulting program "+
        "and must be in the following format:\n\n"+
        "Distance, Slope\n\n"+
        "For example, the lines\n\n"+
        "100,2.8\n"+
        "300,-5\n\n"+
        "define a segment of 100 metres at 2.8%, "+
        "followed by 300 metres at -5.0%.\n\n"+
        "Valid slopes: -5...+20";

        /** Workout in text field: Distance, Heart Rate. */
        public String descDH="Define your workout in this field. "+
        "Each line you enter represents one segment of the resulting program "+
        "and must be in the following format:\n\n"+
        "Distance, Heart Rate\n\n"+
        "For example, the lines\n\n"+
        "100,120\n"+
        "300,140\n\n"+
        "define a segment of 100 metres at a heart rate of 120 beats per "+
        "minute, followed by 300 metres at 140 bpm.";

        /** Workout in text field: Distance, Watts. */
        public String descDW="Define your workout in this field. "+
        "Each line you enter represents one segment of the resulting program "+
        "and must be in the following format:\n\n"+
        "Distance, Watts\n\n"+
        "For example, the lines\n\n"+
        "100,170\n"+
        "300,250\n\n"+
        "define a segment of 100 metres at 170 watts, "+
        "followed by 300 metres at 250 watts.\n\n"+
        "Valid watt range: 0...999";

        /** Workout in text field: Time, Slope. */
        public String descTS="Define your workout in this field. "+
        "Each line you enter represents one segment of the resulting program "+
        "and must be in the following format:\n\n"+
        "Time, Slope\n\n"+
        "For example, the lines\n\n"+
        "10:00,2.8\n"+
        "00:45,19\n\n"+
        "define a segment of 10 minutes at 2.8%, "+
        "followed by 45 seconds at 19%.\n\n"+
        "Valid slopes: -5...+20\n"+
        "Valid times: 00:01...59:59";

        /** Workout in text field: Time, Heart Rate. */
        public String descTH="Define your workout in this field. "+
        "Each line you enter represents one segment of the resulting program "+
        "and must be in the following format:\n\n"+
        "Time, Heart Rate\n\n"+
        "For example, the lines\n\n"+
        "10:00,120\n"+
        "00:45,170\n\n"+
        "define a segment of 10 minutes at a heart rate of 120 beats per "+
        "minute, followed by 45 seconds at 170 bpm.\n\n"+
        "Valid times: 00:01...59:59";

        /** Workout in text field: Time, Watts. */
        public String descTW="Define your workout in this field. "+
        "Each line you enter represents one segment of the resulting program "+
        "and must be in the following format:\n\n"+
        "Time, Watts\n\n"+
        "For example, the lines\n\n"+
        "10:00,170\n"+
        "00:45,250\n\n"+
        "define a segment of 10 minutes at a heart rate of 170 watts, "+
        "followed by 45 seconds at 250 watts.\n\n"+
        "Valid watt range: 0...999\n"+
        "Valid times: 00:01...59:59";

        /**
         * Title text; convertToFile refuses to run while it is empty, uses it as the file name
         * stem, and writeName stores at most its first 16 characters in the file.
         */
        public JTextField title=new JTextField();
        /**
         * Combo indexes 0 to 5 must stay in the order added below, because getScaleMeasure,
         * getWorkoutType, the help-text listener and the converters all refer to them by number.
         */
        public JComboBox type=new JComboBox();
        /**
         * From the switch in getScaleMeasure: scale is 1 for distance and 0 for time workouts, and
         * meas is 1 for slope, 2 for heart rate and 0 for watts; writeType stores both bytes and
         * getWorkoutType reads them back.
         */
        public byte scale,meas;
        /** Text area containing workout data. */
        public JTextArea ta=new JTextArea("",5000,15);
        /** Array of segment distances. */
        public ArrayList len;
        /** Array of slopes. */
        public ArrayList slp;
        /** Terse explanation of workout format. */
        public JTextArea desc=new JTextArea("",5000,15);
        /** Granularity input field in metres. */
        public JTextField granuTf;
        /** Granularity; smallest distance. */
        public double granularity;
        /** Smoothing allowed? */
        public JCheckBox smooth;
        /** Fortius (pgmf) or Cosmos (pgm) trainer? */
        public JRadioButton fortius;
        /** Show Workout Information. */
        public JButton info;
        /** Number of slopes in workout program. */
        public int slopeCount;
        /** Distances for charting. */
        public double[] distances;
        /** Altitudes for charting. */
        public double[] altitudes;
        /** Total Distance. */
        public double totalDist;
        /** Total Ascent. */
        public double totalAsc;
        /** Total Descent. */
        public double totalDesc;
        /** Maximum Altitude. */
        public double maxAlt;
        /** Minimum Altitude. */
        public double minAlt;
        /** Current directory used by file open dialog box. */
        public String currentDir = null;
                
        /**
         * Builds a single GridBag panel with rows 0 to 11; the field initialisers have already
         * created ta, title, type and desc, which the listeners and DnDText below rely on.
         */
        public PGMF()
        {
                // Window title shown in the frame's title bar.
                super("Create Catalyst Workout");

                Container contentPane = getContentPane();
                JPanel panel = new JPanel();
                panel.setLayout(new GridBagLayout());

                /* Workout to Text File */
                JButton butToText = 
                new JButton("Convert Workout to Text File");
                // Asks Tools for a workout file; a null result means the dialog was cancelled and
                // nothing changes.
                butToText.addActionListener( new ActionListener() {
                                                public void actionPerformed(
                                                        ActionEvent e){
                File file=Tools.getInstance().getFilePath(PGMF.this, Tools.FILTER_PGMF);
                if(file!=null){
                String filePath=file.getAbsolutePath();
                convertFromFile(filePath);
                }}});
                // Spans all three columns of row 0 and stretches horizontally.
                panel.add(butToText,new GridBagConstraints(0,0,3,1, 1,0,
                                                           GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,0,6),0,0));

                /* GPX or HRM to Text File */
                JPanel dummy=new JPanel();
                // Nested panel so the GPX button, granularity label and field, and smoothing box
                // share one row without disturbing the main grid's columns.
                dummy.setLayout(new GridBagLayout());

                JButton butFromGpx = 
                new JButton("Convert GPX or HRM to Text File");
                // Granularity is typed in whole metres and defaults to 50; the handlers convert it
                // to kilometres before use.
                granuTf=new JTextField("50",3);
                butFromGpx.addActionListener( new ActionListener() {
                                                 public void actionPerformed(
                                                         ActionEvent e)
                                                 {
                try{
                // A non-integer entry such as "5.5" throws here, so the file dialog never opens
                // and the message below is shown instead.
                int granu=Integer.parseInt(granuTf.getText());
                // Metres to kilometres, the unit getLines compares against: 50 becomes 0.05.
                granularity=1.0*granu/1000;
                File file=Tools.getInstance().getFilePath(PGMF.this, Tools.FILTER_GPX);
                if (file!=null){
                String filePath=file.getAbsolutePath();
                // Resets the type to Distance/Slope before reading, because both readers produce
                // distance and slope lines.
                type.setSelectedIndex(0);
                // Case-insensitive suffix check: a path ending in "gpx" goes to the GPX reader and
                // every other chosen file is parsed as HRM.
                if(filePath.toLowerCase().endsWith("gpx"))convertFromGPX(filePath);
                else convertFromHRM(filePath);
                }}
                catch(NumberFormatException ex){
                JOptionPane.showMessageDialog(PGMF.this, 
                "Please enter a valid granularity.");
                }}});
                dummy.add(butFromGpx,new GridBagConstraints(0,0,1,1,1,0,
                                                            GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,0,0),0,0));
                dummy.add(new JLabel("Granularity"),new GridBagConstraints(1,0,1,1,0,0,
                                                                           GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
                dummy.add(granuTf,new GridBagConstraints(2,0,1,1,0,0,
                                                         GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
                // Checked by default; both track readers consult it just before building the
                // lines.
                smooth=new JCheckBox("Smooth Elevation",true);
                dummy.add(smooth,new GridBagConstraints(3,0,1,1,0,0,
                                                        GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,6),0,0));

                // Row 1 of the main panel, full width, with no insets of its own because the
                // nested components carry them.
                panel.add(dummy,new GridBagConstraints(0,1,3,1,1,0,
                                                       GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));

                /* Workout Title */
                panel.add(new JLabel("Workout Title"),new GridBagConstraints(0,3,1,1,0,0,
                                                                              GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
                panel.add(title,new GridBagConstraints(1,3,2,1,1,0,
                                                       GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,0,6),0,0));

                /* Workout Type */
                type.addItem("Distance/Slope");// index=0
                type.addItem("Distance/Heart Rate");// index=1
                type.addItem("Distance/Watt");// index=2
                type.addItem("Time/Slope");// index=3
                type.addItem("Time/Heart Rate");// index=4
                type.addItem("Time/Watt");// index=5
                // Swaps the help text to match the selected type, including selections made in
                // code by getWorkoutType and the converters.
                type.addActionListener( new ActionListener() {
                                           public void actionPerformed(ActionEvent e){
                if(type.getSelectedIndex()==0)desc.setText(descDS);
                else if(type.getSelectedIndex()==1)desc.setText(descDH);
                else if(type.getSelectedIndex()==2)desc.setText(descDW);
                else if(type.getSelectedIndex()==3)desc.setText(descTS);
                else if(type.getSelectedIndex()==4)desc.setText(descTH);
                else if(type.getSelectedIndex()==5)desc.setText(descTW);
                }});
                panel.add(new JLabel("Workout Type"),new GridBagConstraints(0,4,1,1,0,0,
                                                                            GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
                panel.add(type,new GridBagConstraints(1,4,2,1,1,0,
                                                      GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,0,6),0,0));

                /* Trainer Type */
                panel.add(new JLabel("Trainer Type"),new GridBagConstraints(0,5,1,1,0,0,
                                                                            GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
                // The group makes the two trainer buttons exclusive; only fortius is kept as a
                // field, so Cosmos is detected everywhere as fortius not being selected.
                ButtonGroup group=new ButtonGroup();
                fortius=new JRadioButton("I-Magic/Fortius",true);
                JRadioButton cosmos=new JRadioButton("Cosmos",false);
                group.add(fortius);
                group.add(cosmos);
                dummy=new JPanel();
                dummy.setLayout(new GridBagLayout());
                dummy.add(fortius,new GridBagConstraints(0,0,1,1,0,0,
                                                         GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(0,0,0,0),0,0));
                dummy.add(cosmos,new GridBagConstraints(1,0,1,1,0,0,
                                                        GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(0,6,0,0),0,0));
                // Weighted glue in the last column absorbs spare width so the two radio buttons
                // stay packed at the left.
                dummy.add(Box.createHorizontalGlue(),new GridBagConstraints(2,0,1,1,1,0,
                                                                            GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
                panel.add(dummy,new GridBagConstraints(1,5,2,1,1,0,
                                                       GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(3,6,0,6),0,0));

                /* Text File */
                panel.add(new JLabel("Text File"),new GridBagConstraints(0,6,1,1,0,0,
                                                                         GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
                // DnDText puts ta inside a scroll pane and registers ta as a drop target, so
                // dropping a file on the text area runs the same readers as the buttons.
                DnDText sp=new DnDText(this);
                ta.setFont(title.getFont());
                ta.setToolTipText("Use Drag&Drop to open file");
                ta.setMargin(new Insets(0,3,0,3));
                // Keeps the text area tall even when the layout is short of space.
                sp.setMinimumSize(new Dimension(200,540));
                // Spans rows 6 to 9 in column 1 and grows only vertically, leaving column 2 for
                // the buttons and help text.
                panel.add(sp,new GridBagConstraints(1,6,1,4,0,1,
                                                    GridBagConstraints.NORTHWEST,GridBagConstraints.VERTICAL, new Insets(6,6,6,0),0,0));

                /* File Output */
                JButton butToFile=new JButton("Create Workout");
                // Writes the workout from the current text, title, type and trainer choice.
                butToFile.addActionListener( new ActionListener() {
                                                public void actionPerformed(ActionEvent e)
                                                { 
                convertToFile(); } 
                }
                );
                panel.add(butToFile,new GridBagConstraints(2,6,1,1,1,0,
                                                           GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,0,6),0,0));

                /* Descriptive text */
                desc.setEditable(false);
                // Read-only, word-wrapped and transparent so the help text reads like a label
                // while still wrapping inside its cell.
                desc.setLineWrap(true);
                desc.setWrapStyleWord(true);
                desc.setOpaque(false);
                // Starts on the Distance/Slope text because the combo starts at index 0.
                desc.setText(descDS);
                desc.setFont(title.getFont());
                panel.add(desc,new GridBagConstraints(2,7,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH, new Insets(6,6,6,6),0,0));
                // convertToFile and the chart export open "output/..." as a relative path, which
                // resolves against the process's working directory.
                JTextArea hint=new JTextArea("Workout is written to directory 'output' in PGMF program directory.");
                hint.setEditable(false);
                hint.setLineWrap(true);
                hint.setWrapStyleWord(true);
                hint.setOpaque(false);
                hint.setFont(title.getFont());
                panel.add(hint,new GridBagConstraints(2,8,1,1,1,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,6,0),0,0));

                /* Workout Information */
                info=new JButton("Show Workout Information");
                // Stays disabled until a setWorkoutInfo call has filled the chart arrays that
                // showWorkoutInfo reads.
                info.setEnabled(false);
                info.addActionListener( new ActionListener() {
                                           public void actionPerformed(ActionEvent e)
                                           { 
                showWorkoutInfo(); } 
                }
                );
                panel.add(info,new GridBagConstraints(2,9,1,1,1,0,
                                                      GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6),0,0));

                /* More information */
                panel.add(new JLabel("For more information see: http://www.trainer-tools.example."),new GridBagConstraints(0,10,3,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(0,6,0,0),0,0));

                /* Close button */
                JButton close=new JButton("Exit");
                // Ends the whole JVM, not just this window.
                close.addActionListener( new ActionListener() {
                                            public void actionPerformed(ActionEvent e){ 
                System.exit(0); } });
                panel.add(close,new GridBagConstraints(0,11,1,1,0,0,
                                                       GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6),0,0));

                // The panel becomes the frame's only content.
                contentPane.add(panel);
        }

        /**
         * Writes the binary workout: validates input, settles the file name and overwrite
         * question, parses the text into len and slp, then writes each block in the fixed order
         * the readers expect.
         */
        public void convertToFile(){
                // Both title and text are required; an empty one stops here before any file is
                // touched.
                if (title.getText().equals("") || ta.getText().equals("") )
                {
                        JOptionPane.showMessageDialog(this, "No workout title or text file selected.");
                        return;
                }
                // Fortius writes ".pgmf" and Cosmos ".pgm"; a title "Hill" gives output/Hill.pgmf
                // or output/Hill.pgm.
                String filename = 
                fortius.isSelected()?title.getText()+".pgmf":
                title.getText()+".pgm";
                File file=new File("output/"+filename);
                if(file.exists()){
                        int res=JOptionPane.showOptionDialog(this,
                                                             "This workout already exists. Should it be overwritten?",
                                                             "Confirm file overwrite",JOptionPane.YES_NO_OPTION,
                                                             JOptionPane.QUESTION_MESSAGE,null,new String[] 
                                                                                                          {"Overwrite","Cancel"},"Overwrite");
                        // Any answer other than Overwrite, including closing the dialog, leaves
                        // the existing file alone.
                        if(res!=JOptionPane.YES_OPTION)return;
                        // The old file is deleted first because opening a RandomAccessFile in "rw"
                        // mode does not truncate it, so a shorter new workout would otherwise keep
                        // the old file's trailing bytes.
                        file.delete();
                }
                
                // meas and scale must be set before parsing and before writeType stores them.
                getScaleMeasure();
                // scale 1 parses "metres, value" lines and scale 0 parses "mm:ss, value" lines;
                // both refill len and slp.
                if(scale==1)getLenSlp();
                else getTimSlp();
                // Workout info is computed only for Distance/Slope, because setWorkoutInfo() reads
                // slp as a slope percentage.
                if(type.getSelectedIndex()==0)setWorkoutInfo();
                else info.setEnabled(false);
                
                // For Cosmos this is only a warning; writeCount and writeSlopes cut the list to
                // the first 99 segments. slp and len always have equal sizes since the parsers add
                // to both together.
                if (!fortius.isSelected()&&slp.size()>99)
                {
                        JOptionPane.showMessageDialog(this, 
                                                      "Text file contains more than 99 segments. "+
                                                      "Workout is limited to 99 segments.");
                }

                try
                {
                       // mkdir's result is not checked; if the directory cannot be made, opening
                       // the file below fails and the catch shows the message.
                       File outDir = new File("output");
                       outDir.mkdir();
                        // Layout written in order: header 24 bytes, name 32, type 7, dummy2 31,
                        // count 4, dummy3 4, then 12 bytes per segment, so the count sits at
                        // offset 94 and the first segment at 102.
                        try (RandomAccessFile f = new RandomAccessFile("output/"+filename, "rw"))
                        {
                        writeData(f,header);
                        writeName(f);
                        writeType(f);
                        writeData(f,dummy2);
                        writeCount(f);
                        writeData(f,dummy3);
                        writeSlopes(f);
                        }
                }
                catch (FileNotFoundException e1){
                JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());}
                catch (IOException e1){
                JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());}
        }

        /**
         * Maps the combo index to meas and scale; index -1 (no selection) matches no case and
         * leaves both bytes at their previous values.
         */
        public void getScaleMeasure(){
        int i=type.getSelectedIndex();
        switch (i){
                case 0: meas=1;scale=1;break;//"Distance/Slope"
                case 1: meas=2;scale=1;break;//"Distance/Heart Rate"
                case 2: meas=0;scale=1;break;//"Distance/Watt"
                case 3: meas=1;scale=0;break;//"Time/Slope"
                case 4: meas=2;scale=0;break;//"Time/Heart Rate"
                case 5: meas=0;scale=0;break;//"Time/Watt"
        }
        }
        
        /** Extract distance/slope values from list. */
        public void getLenSlp()
        {
        // New lists on each call, so a previous parse is discarded rather than appended to.
        len=new ArrayList();
        slp=new ArrayList();
        // Splitting on "\n" alone still works for Windows line ends, since Float.valueOf trims the
        // trailing "\r"; any third comma field on a line is ignored.
        String[] line=ta.getText().split("\n");
        for(int i=0;i<line.length;i++){
        String[] parts=line[i].split(",");
        try
        {
        // Float.valueOf ignores surrounding whitespace, so both "100,2.8" and the ", " form
        // produced by the readers parse. Lines with an unparsable number or a missing part are
        // skipped.
        Float distance=Float.valueOf(parts[0]);
        // Both values are parsed before either is added, so a bad slope leaves neither list
        // changed and len and slp stay the same length.
        Float slope=Float.valueOf(parts[1]);
        len.add(distance);
        slp.add(slope);
        }
        catch(NumberFormatException e){}
        catch(ArrayIndexOutOfBoundsException e){}
        }
        }

        /** Extract time/slope values from list. */
        public void getTimSlp()
        {
        // Same as getLenSlp, but the first field is "minutes:seconds" and is stored as a total
        // number of seconds.
        len=new ArrayList();
        slp=new ArrayList();
        String[] line=ta.getText().split("\n");
        for(int i=0;i<line.length;i++){
        String[] parts=line[i].split(",");
        try
        {
        // A first field without a colon, such as "45", has no t[1], so the line is skipped by the
        // index catch below.
        String[] t=parts[0].split(":");
        // "10:00" gives 600 and "00:45" gives 45; Integer.parseInt does not trim, so " 10:00" with
        // a leading space is skipped, and minutes above 59 are accepted, "75:00" giving 4500.
        Float time=new Float(Integer.parseInt(t[0])*60+Integer.parseInt(t[1]));
        Float slope=Float.valueOf(parts[1]);
        len.add(time);
        slp.add(slope);
        }
        catch(NumberFormatException e){}
        catch(ArrayIndexOutOfBoundsException e){}
        }
        }

        /** Write raw bytes to program file. */
        public void writeData(RandomAccessFile f, int[] data) throws IOException
        {
        // writeByte keeps the low eight bits of each int, which is why the byte tables can be
        // written as ints such as 0xE8 or 252.
        for(int i=0;i<data.length;i++)f.writeByte(data[i]);
        }

        /**	Write program file title */
        public void writeName(RandomAccessFile f) throws IOException
        {
        // Takes at most 16 characters and converts them with the platform's default charset.
        byte[] bs=title.getText().substring(0,Math.min(title.getText().length(),16)).getBytes();
        // Each byte is followed by a zero; for an ASCII title "Hill" this writes
        // 'H',0,'i',0,'l',0,'l',0 and the loop below pads with 12 zero pairs, 32 bytes in all,
        // which getWorkoutTitle reads back by taking every even byte.
        for(int i=0;i<bs.length;i++)
        {
        f.write(bs[i]);
        f.write(0);
        }
        for(int j=bs.length;j<16;j++)
        {
        f.write(0);
        f.write(0);
        }
        }

        /**	Write program type: distance/time + slope/heart rate/watts */
        public void writeType(RandomAccessFile f) throws IOException
        {
        // Seven bytes 0,0,meas,0,0,0,scale; getWorkoutType mirrors this by skipping 2, reading
        // meas, skipping 3 and reading scale.
        f.write(0);
        f.write(0);
        f.write(meas);
        f.write(0);
        f.write(0);
        f.write(0);
        f.write(scale);
        }

        /** Write number of segments. */
        public void writeCount(RandomAccessFile f) throws IOException
        {
        // Uses the same clamp as writeSlopes so the stored count matches the segments that follow:
        // 120 segments on Cosmos store 99.
        int size=(fortius.isSelected())?len.size():Math.min(len.size(),99);
        // RandomAccessFile.writeInt writes four bytes high byte first; the count goes through
        // Tools.swap here and the readers pass the read int through Tools.swap again.
        f.writeInt(Tools.swap(size));
        }

        /** Write slope to file. */
        public void writeSlopes(RandomAccessFile f) throws IOException
        {
        // Each segment is 12 bytes: the length (metres or seconds) and the value (slope, heart
        // rate or watts), each through Tools.getHexValue, then dummy4.
        int size=(fortius.isSelected())?len.size():Math.min(len.size(),99);
        for(int i=0;i<size;i++)
        {
        // The lists hold Float objects added by the parsers, hence the casts.
        f.writeInt(Tools.getHexValue(((Float)len.get(i)).floatValue()));
        f.writeInt(Tools.getHexValue(((Float)slp.get(i)).floatValue()));
        writeData(f, dummy4);
        }
        }

        // == PGMF TO TEXT FILE

        /** Convert an existing PGMF workout file to a text file. */
        public void convertFromFile(String filePath)
        {
        // Reads a workout file back into the form: title, type selection and one text line per
        // segment, then workout info for Distance/Slope files.
        try
        {
        try (RandomAccessFile f = new RandomAccessFile(filePath, "r"))
        {
        // Order matters: getWorkoutTitle skips the 24-byte header and reads the 32-byte name,
        // leaving the pointer on the type block that getWorkoutType reads next.
        title.setText(getWorkoutTitle(f));
        getWorkoutType(f);
        // Chooses the segment reader from the scale byte just read, not from the combo.
        if(scale==1)readLenSlopes(f);
        else readTimSlopes(f);
        }
        // Workout Info
        if(type.getSelectedIndex()==0)
        {
        // Re-parses the text just written into ta so len and slp hold this file's segments; lines
        // like "100.0, 2.8" parse because Float.valueOf trims the space after the comma.
        getLenSlp();
        setWorkoutInfo();
        }
        else info.setEnabled(false);
        }
        catch (FileNotFoundException e1){
        JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());
        }
        catch (IOException e1){
        JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());
        }
        }

        /** Returns the title contained in a PGMF workout file. */
        public String getWorkoutTitle(RandomAccessFile f) throws IOException
        {
        // skip the header
        f.skipBytes(24);
        // If the file ends early, read returns fewer bytes and the unread part of b stays zero, so
        // the loop below stops there.
        byte[] b=new byte[32];
        f.read(b);
        StringBuffer sb=new StringBuffer();
        // Takes every even byte and stops at the first zero, undoing the byte-then-zero pairs from
        // writeName.
        for(int i=0;i<32;i+=2)
        {
                if(b[i]==0)break;else sb.append((char)b[i]);
        }
        return sb.toString().trim();
        }

        /** Reads the workout type of a PGMF workout file and selects it. */
        public void getWorkoutType(RandomAccessFile f) throws IOException
        {
        // Together with the next three calls this consumes exactly the seven bytes writeType
        // writes.
        f.skipBytes(2);
        meas=f.readByte();
        f.skipBytes(3);
        scale=f.readByte();
        // A pair outside these six leaves the combo as it was, while meas and scale keep the
        // values read and still steer the reader choice.
        if(meas==1&&scale==1)type.setSelectedIndex(0);
        else if(meas==2&&scale==1)type.setSelectedIndex(1);
        else if(meas==0&&scale==1)type.setSelectedIndex(2);
        else if(meas==1&&scale==0)type.setSelectedIndex(3);
        else if(meas==2&&scale==0)type.setSelectedIndex(4);
        else if(meas==0&&scale==0)type.setSelectedIndex(5);
        }

        /** Read distances and slopes from PGMF workout file. */
        public void readLenSlopes(RandomAccessFile f) throws IOException
        {
        // Lines are collected in a buffer and placed into ta in one call at the end.
        StringBuffer lines=new StringBuffer();
        // 31 skips the dummy2 block, and the 4 after the count skips dummy3, so the loop starts on
        // the first segment.
        f.skipBytes(31);
        int count=Tools.swap(f.readInt());
        f.skipBytes(4);
        for(int i=0;i<count;i++)
        {
        // Rounds to one decimal: a stored 2.84 gives round(28.4)=28, which prints as "2.8".
        String len = Double.toString(1.0*Math.round( Tools.fromHexValue( Tools.swap( f.readInt() ) )*10)/10);

        // For heart rate and watts the next line drops the last two characters: a value of 139.96
        // rounds to 140.0 and prints as "140".
        String slp = Double.toString(1.0*Math.round( Tools.fromHexValue( Tools.swap( f.readInt() ) )*10)/10);

        // heart rate and watts are shown without decimals
        if(meas!=1)slp=slp.substring(0, slp.length()-2);

        // Skips the four dummy4 bytes that close each 12-byte segment.
        f.skipBytes(4);
        // The ", " separator is the form getLenSlp accepts after trimming.
        lines.append(len+", "+slp+"\n");
        }
        // Replaces the whole text and moves the caret to the start so the view shows the first
        // segment.
        ta.setText(lines.toString());
        ta.setCaretPosition(0);
        }

        /** Read times and slopes from PGMF workout file. */
        public void readTimSlopes(RandomAccessFile f) throws IOException
        {
        // Same layout walk as readLenSlopes, but the length field holds seconds and is printed as
        // minutes and seconds.
        StringBuffer lines=new StringBuffer();
        f.skipBytes(31);
        int count=Tools.swap(f.readInt());
        f.skipBytes(4);
        for(int i=0;i<count;i++)
        {
        // Whole seconds are split into minutes and remaining seconds. Seconds under 10 are
        // padded, so 600 becomes "10:00" and 605 becomes "10:05".
        long tim=Math.round(Tools.fromHexValue(Tools.swap(f.readInt())));
        // 3725 seconds gives 62 minutes and 5 seconds, "62:05"; minutes are not capped at 59.
        long min=tim/60;
        long sec=tim-min*60;
        String len=min+":";
        if(sec<10)len+="0";
        len+=sec;
        // The value uses the same one-decimal rounding as readLenSlopes.
        String slp=Double.toString(1.0*Math.round(Tools.fromHexValue(
        Tools.swap(f.readInt()))*10)/10);
        // Heart rate and watts lose their ".0" as in readLenSlopes.
        if(meas!=1)slp=slp.substring(0,slp.length()-2);
        f.skipBytes(4);
        lines.append(len+", "+slp+"\n");
        }
        ta.setText(lines.toString());
        ta.setCaretPosition(0);
        }

        /**
         * Rise in metres over distance in kilometres as a percentage: 5 m over 0.1 km gives 5 /
         * 0.1 / 10 = 5.0; getLines calls it only once the distance has reached the granularity.
         */
        private double getSlope(double dist,double ele)
        {
        return ele/dist/10.0;
        }

        // == GPX TO TEXT FILE

        /** Convert GPX file to Workout text file. */
        public void convertFromGPX(String filePath)
        {
        // Reads the first track of a GPX file into point arrays, works out the distance between
        // each pair of neighbouring points, optionally smooths the heights and writes the segment
        // lines into ta.
        try
        {
        // Non-validating parser; the two features below turn off the loading of external general
        // and parameter entities.
        SAXBuilder builder=new SAXBuilder(false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        Document doc=builder.build(new File(filePath));
        Element root=doc.getRootElement();
        // Only the first trk child in the root's namespace is used; further tracks in the file are
        // ignored.
        Element trk=root.getChild("trk",root.getNamespace());
        if(trk==null)
        {
        JOptionPane.showMessageDialog(this, "GPX file contains no track.");
        return;
        }
        // All trkseg elements of that track are read in document order and joined into one
        // sequence of points.
        List segs=trk.getChildren("trkseg",root.getNamespace());
        ArrayList _lat=new ArrayList();
        ArrayList _lon=new ArrayList();
        ArrayList _ele=new ArrayList();

        for(Iterator it1=segs.iterator();it1.hasNext();)
        {
        Element seg=(Element)it1.next();
        // getContent also returns text nodes such as whitespace, which the instanceof check skips;
        // every child element is read as a point with lat and lon attributes and an ele child.
        List content=seg.getContent();
        for(Iterator it2=content.iterator();it2.hasNext();)
        {
        Object next=it2.next();
        if(next instanceof Element)
        {
        Element pt=(Element)next;
        _lat.add(Double.valueOf(pt.getAttribute("lat").getDoubleValue()));
        _lon.add(Double.valueOf(pt.getAttribute("lon").getDoubleValue()));
        _ele.add(Double.valueOf(pt.getChild("ele",root.getNamespace()).getValue()));
        }
        }
        }

        // The boxed lists are copied into plain arrays of equal length for the arithmetic below.
        int count=_lat.size();
        double[] lat=new double[count];
        double[] lon=new double[count];
        double[] ele=new double[count];
        double[] dist=new double[count];
        for(int i=0;i<count;i++)
        {
        lat[i]=((Double)_lat.get(i)).doubleValue();
        lon[i]=((Double)_lon.get(i)).doubleValue();
        ele[i]=((Double)_ele.get(i)).doubleValue();
        }

        // distance from the previous track point
        dist[0]=0;
        // dist[0] stays zero, so sums over dist start at the first point.
        for(int i=1;i<count;i++)
        {
        // Entry i is the distance from point i-1 to point i. getLines and getSlope treat these
        // values as kilometres.
        dist[i]=Tools.getDistance(lat[i-1],lon[i-1],lat[i],lon[i]);
        }
        // Smoothing runs before getLines, so both the segment slopes and the workout totals use
        // the smoothed heights.
        if(smooth.isSelected())ele=smoothElevation(ele,count);
        // The GPX button and the drop handler select type 0 before calling this method.
        ta.setText(getLines(dist,ele,count));
        ta.setCaretPosition(0);
        }
        catch (JDOMException e1){
        JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());
        }
        catch (IOException e1){
        JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());
        }
        }

        /** Convert HRM file to Workout text file. */
        public void convertFromHRM(String filePath)
        {
        try
        {
        // Reads the HRM file as an INI-style file; a missing Interval defaults to 5.
        IniReader reader=new IniReader(filePath);
        String smode=reader.getPropertyString("Params","SMode","");
        int interval=reader.getPropertyInt("Params","Interval",5);
        int altOff;

        // The start of SMode selects which tab-separated column holds the heights: "101" gives
        // column 2 and "111" gives column 3; any other value stops with a message.
        if(smode.startsWith("101"))altOff=2;
        else if(smode.startsWith("111"))altOff=3;
        else
        {
        JOptionPane.showMessageDialog(this, "HRM file contains no speed "+
                                      "or altitude data.");
        return;
        }
        // Each line of the HRData section is one sample; column 1 is used for distance in every
        // case.
        List list=reader.getSection("HRData");
        int count=list.size();
        double[] dist=new double[count];
        double[] ele=new double[count];
        for(int i=0;i<count;i++)
        {
        String line=(String)list.get(i);
        String[] values=line.split("\t");
        // Column 1 times Interval divided by 36000 gives a kilometre figure per sample: 300 with
        // Interval 5 gives 0.0417.
        dist[i]=Double.parseDouble(values[1])*interval/36000;
        ele[i]=Double.parseDouble(values[altOff]);
        }
        // Zeroes the first sample's distance, matching the GPX reader where the first point adds
        // nothing.
        dist[0]=0;
        if(smooth.isSelected())ele=smoothElevation(ele,count);
        ta.setText(getLines(dist,ele,count));
        ta.setCaretPosition(0);
        }
        catch (FileNotFoundException e1){
        JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());
        }

        catch (IOException e1){
        JOptionPane.showMessageDialog(this, e1.getLocalizedMessage());
        }
        }

        /** Create Workout text as string. */
        public String getLines(double[] dist,double[] ele,int count)
        {
        // Totals and chart arrays come from the raw points with absolute heights, which also
        // enables the info button.
        setWorkoutInfo(dist,ele,true);
        StringBuffer lines=new StringBuffer();
        // Counters and totals are reset on each call because a re-run below reuses the same
        // fields.
        slopeCount=0;
        double slope;
        double kumDist=0,kumElev=0;
        totalDist=0;
        // Adds point-to-point distance and height change until the sum reaches the granularity,
        // then emits one segment; distance after the last emitted segment is left out of the
        // lines.
        for(int i=0;i<count-1;i++)
        {
        kumDist+=dist[i+1];
        totalDist+=dist[i+1];
        kumElev+=ele[i+1]-ele[i];
        if(kumDist>=granularity)
        {
        slope=getSlope(kumDist,kumElev);
        // Kilometres become metres with one decimal: 0.05234 km gives round(523.4)=523, printed as
        // 52.3? No: round(0.05234*10000)=523, divided by 10 gives 52.3 metres... kumDist*10000
        // then /10 equals metres to one decimal, so 0.05234 km gives round(523.4)/10 = 52.3
        // metres.
        lines.append(1.0*Math.round(kumDist*10000)/10+", "+
        1.0*Math.round(slope*10)/10+"\n");
        // Both sums restart so the next segment measures only its own stretch.
        kumDist=0;kumElev=0;
        slopeCount++;
        }
        }
        // re-run using larger granularity when lines>99
        if(!fortius.isSelected()&&slopeCount>99)
        {
        // For Cosmos over 99 segments the granularity becomes the rounded-up total over 100: 23.4
        // km gives 0.24 km, shown as 240 in the field, and the lines are rebuilt with it.
        granularity=Math.ceil(totalDist)/100;
        // The new value stays in granuTf and the granularity field, so later conversions start
        // from it.
        granuTf.setText(Long.toString(Math.round(granularity*1000)));
        return getLines(dist,ele,count);
        }
        return lines.toString();
        }

        /** Applies a smoothing filter to the elevation list. */
        public double[] smoothElevation(double[] ele, int count)
        {
        // Needs at least six points, because the first five take ele[5]; the first five and last
        // five entries are set to the values at index 5 and count-6, in the result and also in the
        // passed array.
        double[] _ele=new double[count];
        int num;
        for(int i=0;i<count;i++)
        {
        // Edge points copy a fixed neighbour instead of averaging, since the window below reaches
        // five points to each side.
        if(i<5){
        _ele[i]=ele[5];
        ele[i]=ele[5];
        continue;
        }
        else if(i>count-6)
        {
        _ele[i]=ele[count-6];
        ele[i]=ele[count-6];
        continue;
        }
        // Averages the point with neighbours on each side, walking outward while each step differs
        // by less than 5 and stopping at the first larger jump, up to five per side. With
        // 110,100,101,102,120 around i, the left walk takes 100 and stops at 110, the right walk
        // takes 102 and stops at 120, giving (101+100+102)/3 = 101.
        _ele[i]=ele[i];
        num=1;
        if(Math.abs(ele[i-1]-ele[i])<5)
        {
        _ele[i]+=ele[i-1];
        num++;
        if(Math.abs(ele[i-2]-ele[i-1])<5)
        {
        _ele[i]+=ele[i-2];
        num++;
        if(Math.abs(ele[i-3]-ele[i-2])<5)
        {
        _ele[i]+=ele[i-3];
        num++;
        if(Math.abs(ele[i-4]-ele[i-3])<5)
        {
        _ele[i]+=ele[i-4];
        num++;
        if(Math.abs(ele[i-5]-ele[i-4])<5)
        {
        _ele[i]+=ele[i-5];
        num++;
        }}}}}
        // The right-hand walk reads ele at i+1 to i+5 as passed in, while the left side reads ele
        // at indices below 5 after the edge step above has changed them.
        if(Math.abs(ele[i+1]-ele[i])<5)
        {
        _ele[i]+=ele[i+1];
        num++;
        if(Math.abs(ele[i+2]-ele[i+1])<5)
        {
        _ele[i]+=ele[i+2];
        num++;
        if(Math.abs(ele[i+3]-ele[i+2])<5)
        {
        _ele[i]+=ele[i+3];
        num++;
        if(Math.abs(ele[i+4]-ele[i+3])<5)
        {
        _ele[i]+=ele[i+4];
        num++;
        if(Math.abs(ele[i+5]-ele[i+4])<5)
        {
        _ele[i]+=ele[i+5];
        num++;
        }}}}}
        // num counts the centre point plus each neighbour added, so it ranges from 1 to 11.
        _ele[i]/=num;
        }
        // Returns the new array; convertFromGPX and convertFromHRM replace their ele reference
        // with it.
        return _ele;
        }

        /**
         * dist holds the distance of each step from the previous point and ele the height at each
         * point; fills totals, extremes and the chart arrays, then enables the info button.
         */
        public void setWorkoutInfo(double[] dist, double[] ele,boolean absAlt)
        {
        // totalDist starts from dist[0], which the callers set to zero.
        totalDist=dist[0];
        totalAsc=0;
        totalDesc=0;
        maxAlt=ele[0];
        minAlt=ele[0];
        double diffEle;
        int count=dist.length;
        for(int i=0;i<count-1;i++){
        totalDist+=dist[i+1];
        diffEle=ele[i+1]-ele[i];
        // Rises add to the ascent and falls add their absolute size to the descent.
        if(diffEle>0)totalAsc+=diffEle;
        else totalDesc-=diffEle;
        if(ele[i+1]>maxAlt)maxAlt=ele[i+1];
        if(ele[i+1]<minAlt)minAlt=ele[i+1];
        }

        // Running sums give each point's distance from the start: steps 0, 0.1, 0.3 give 0, 0.1,
        // 0.4.
        distances=new double[count];
        distances[0]=dist[0];
        for(int i=1;i<dist.length;i++)distances[i]=dist[i]+distances[i-1];
        // shift relative heights so that the minimum is zero
        double altOff=0;
        // Only relative heights are shifted, and only when they go below zero: a minimum of -20
        // and maximum of 30 become 0 and 50, with every altitude raised by 20.
        if(!absAlt&&minAlt<0)
        {
        altOff=-minAlt;
        maxAlt-=minAlt;
        minAlt=0;
        }
        altitudes=new double[count];
        // altitudes is the chart copy; ele itself is not changed.
        for(int i=0;i<ele.length;i++)altitudes[i]=ele[i]+altOff;
        info.setEnabled(true);
        }

        /** Computes workout information from the distance/slope lists. */
        public void setWorkoutInfo()
        {
        // Arrays are one longer than the segment list so index 0 can hold the starting point at
        // distance 0 and height 0.
        double[] dist=new double[len.size()+1];
        double[] ele=new double[slp.size()+1];
        dist[0]=0;ele[0]=0;
        for(int i=0;i<len.size();i++)
        {
        // Segment lengths are stored in metres and converted to kilometres here.
        dist[i+1]=(((Float)len.get(i)).doubleValue()/1000);
        // Height change from slope and length, the inverse of getSlope: 2.8 over 0.1 km adds 2.8 *
        // 0.1 / 0.1 = 2.8 metres.
        ele[i+1]=ele[i]+((((Float)slp.get(i)).doubleValue())*dist[i+1]/0.1);
        }
        // absAlt is false because the start height of 0 is arbitrary, so the profile may be
        // shifted up to a minimum of zero.
        setWorkoutInfo(dist,ele,false);
        }

        /** Shows a dialog with workout figures and the altitude chart. */
        public void showWorkoutInfo()
        {
        // A modal dialog, so the show call at the end blocks until it is closed.
        final JDialog dialog=new JDialog(this, "Workout Information",true);
        dialog.setSize(600,300);
        Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle parentBounds=getBounds();
        // Centres the 600 by 300 dialog over this frame and keeps it on screen.
        dialog.setLocation(centerWithin(parentBounds,dialog.getSize(),screenSize));
        JPanel panel=new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(new JLabel("Total Distance"),
        new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
        // Distance is shown in kilometres with one decimal; ascent, descent and altitudes are
        // rounded to whole numbers.
        panel.add(new JLabel(Double.toString(1.0*Math.round(totalDist*10)/10)+" km"),
        new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,20),0,0));
        panel.add(new JLabel("Total Ascent"),
        new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
        panel.add(new JLabel(Double.toString(Math.round(totalAsc))),
        new GridBagConstraints(3,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,20),0,0));
        panel.add(new JLabel("Total Descent"),
        new GridBagConstraints(2,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
        panel.add(new JLabel(Double.toString(Math.round(totalDesc))),
        new GridBagConstraints(3,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
        panel.add(new JLabel("Maximum Altitude"),
        new GridBagConstraints(4,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
        panel.add(new JLabel(Double.toString(Math.round(maxAlt))),
        new GridBagConstraints(5,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,6),0,0));
        panel.add(new JLabel("Minimum Altitude"),
        new GridBagConstraints(4,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,6),0,0));
        panel.add(new JLabel(Double.toString(Math.round(minAlt))),
        new GridBagConstraints(5,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(6,6,0,0),0,0));
        // The chart panel repaints from the current fields through paintInfo, so it shows whatever
        // the last setWorkoutInfo call left.
        final InfoPanel infoPanel=new InfoPanel(this);
        panel.add(infoPanel,new GridBagConstraints(0,4,6,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(12,0,0,6),0,0));
        JButton close=new JButton("Close");
        close.addActionListener( new ActionListener() {
                                    public void actionPerformed(ActionEvent e){ dialog.dispose(); } });
        panel.add(close,new GridBagConstraints(0,11,1,1,0,0,
        GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,6,0),0,0));
        JButton export=new JButton("Export Chart to JPG");
        // The JPG name is taken from the title, so export is disabled while the title is empty.
        if (title.getText().equals(""))
        {
        export.setEnabled(false);
        export.setToolTipText("Select a Workout Title to enable export");
        }
        else
        export.setText("Export Chart to "+title.getText()+".jpg");
        export.addActionListener( new ActionListener() {
                                     public void actionPerformed(ActionEvent e){
        try
        {
        // The title is read again at click time.
        String filename=title.getText()+".jpg";
            File file=new File("output/"+filename);
                if(file.exists()){
                        // The confirmation is parented to the dialog so it appears above it.
                        int res=JOptionPane.showOptionDialog(dialog,
                          "This JPG already exists. Should it be overwritten?",
                          "Confirm file overwrite",JOptionPane.YES_NO_OPTION,
                          JOptionPane.QUESTION_MESSAGE,null,new String[] {"Overwrite","Cancel"},
                          "Overwrite");
                        if(res!=JOptionPane.YES_OPTION)return;
                        // The old image is removed before the stream below writes a new one.
                        file.delete();
                }
        new File("output").mkdir();
        try (FileOutputStream f=new FileOutputStream("output/"+filename))
        {
        JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(f);
        // The image matches the chart panel's size at the moment of the click, so resizing the
        // dialog changes the exported size.
        BufferedImage bi=new BufferedImage(infoPanel.getWidth(), infoPanel.getHeight(),
        BufferedImage.TYPE_BYTE_INDEXED);
        Graphics graphics=bi.createGraphics();
        // Fills the background first so the chart is drawn on light grey instead of the image's
        // initial pixels.
        graphics.setColor(new Color(224,223,227));
        graphics.fillRect(0,0,infoPanel.getWidth(),infoPanel.getHeight());
        // The same drawing routine as the panel, so the export matches what is on screen at that
        // size.
        paintInfo(graphics,infoPanel.getWidth(),infoPanel.getHeight());
        encoder.encode(bi);
        }
        }
        catch (FileNotFoundException e1){
        JOptionPane.showMessageDialog(PGMF.this, e1.getLocalizedMessage());
        }
        catch (ImageFormatException e1){
        JOptionPane.showMessageDialog(PGMF.this, e1.getLocalizedMessage());
        }
        catch (IOException e1){
        JOptionPane.showMessageDialog(PGMF.this, e1.getLocalizedMessage());
        }
                                     }});
        panel.add(export,new GridBagConstraints(1,11,3,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6),0,0));
        dialog.getContentPane().add(panel);
        dialog.show();
        }

        /**
         * Centres a box of the given size over the parent and pulls it back onto the screen.
         * Parent (100,100,500,620) with size 600x300 gives x 100+250-300 = 50 and y 100+310-150 =
         * 260.
         */
        public static Point centerWithin(Rectangle parentBounds,
        Dimension size,
        Dimension screenSize)
        {
        int cx=parentBounds.x+parentBounds.width/2;
        int cy=parentBounds.y+parentBounds.height/2;
        cx-=size.width/2;
        cy-=size.height/2;
        // Left and top are clamped first and right and bottom last, so a box larger than the
        // screen ends up with a negative position from the later checks.
        if(cx<0)cx=0;
        if(cy<0)cy=0;
        if(cx+size.width>screenSize.width)cx=screenSize.width-size.width;
        if(cy+size.height>screenSize.height)cy=screenSize.height-size.height;
        return new Point(cx,cy);
        }
        
        /**
         * Chart component for the info dialog; holds no data of its own and draws from its owner's
         * fields on each paint.
         */
        public static class InfoPanel extends JPanel{
                final PGMF owner;
                public InfoPanel(PGMF pgmf)
                {
                owner=pgmf;
                }

                protected void paintComponent(Graphics g)
                {
                        // The superclass paints the background before the chart is drawn over it.
                        super.paintComponent(g);
                        owner.paintInfo(g,getSize().width,getSize().height);
                }
        }

        /**
         * Draws axes, ten distance ticks, five altitude ticks and the profile into a width by
         * height area; the plot area spans x 40 to width-20 and y 20 to height-25.
         */
        public void paintInfo(Graphics g,int width,int height)
        {
        g.setColor(Color.black);
        g.drawLine(35,height-25,width-20,height-25);
        g.drawLine(40,20,40,height-20);
        String label;
        // Tick spacing uses integer division: a 600-wide panel gives (600-60)/10 = 54 pixels per
        // distance tick.
        int xoff=(width-60)/10;
        int yoff=(height-45)/5;
        g.drawString("0.0km",40-g.getFontMetrics().stringWidth("0.0"),height-5);
        for(int i=1;i<=10;i++)
        {
        g.drawLine(40+i*xoff,height-25,40+i*xoff,height-20);
        // Tick i shows i tenths of the total distance to one decimal: 23.4 km at i=3 gives
        // round(70.2)=70, shown as "7.0km".
        String distText=Double.toString(1.0*Math.round(totalDist*i)/10);
        // The label is offset by the width of the number only, so the number ends at the tick and
        // "km" runs past it.
        g.drawString(distText+"km",40+i*xoff-g.getFontMetrics().stringWidth(distText),height-5);
        }
        // The height range is rounded to whole metres and also scales the curve below.
        long diffAlt=Math.round(maxAlt-minAlt);
        label=Long.toString(Math.round(minAlt));
        g.drawString(label,30-g.getFontMetrics().stringWidth(label),height-21);
        for(int i=1;i<=5;i++)
        {
        g.drawLine(35,height-25-i*yoff,40,height-25-i*yoff);
        // Integer arithmetic: minimum 100 and range 47 give 100 + 47*1/5 = 109 at the first tick.
        label=Long.toString(Math.round(minAlt)+diffAlt*i/5);
        g.drawString(label,30-g.getFontMetrics().stringWidth(label),height-21-i*yoff);
        }
        g.drawString("Alt [m]",10,10);
        g.setColor(new Color(102,102,153));
        int[] x=new int[distances.length];
        int[] y=new int[distances.length];
        for(int i=0;i<distances.length;i++)
        {
        // Cumulative distance maps linearly onto the plot width and altitude above the minimum
        // onto its height; a range of zero makes the divisor diffAlt zero.
        x[i]=(int)Math.round(distances[i]*(width-60)/totalDist)+40;
        y[i]=height-25-(int)Math.round((altitudes[i]-minAlt)*(height-45)/diffAlt);
        }
        g.drawPolyline(x,y,x.length);
        }

        /**
         * Scroll pane holding the owner's text area, which also handles file drops on it and
         * routes them to the same readers as the buttons.
         */
        public static class DnDText extends JScrollPane implements DropTargetListener{
                final PGMF owner;
                public DnDText(PGMF pgmf)
                {
                        owner=pgmf;
                        getViewport().add(pgmf.ta);
                        // The drop target is attached to the text area, not the scroll pane, so
                        // drops register over the text itself.
                        DropTarget dt=new DropTarget();
                        dt.setComponent(pgmf.ta);
                        try{dt.addDropTargetListener(this);}
                        catch(TooManyListenersException e){}
                }
                /**
                 * Drag feedback methods do nothing; all handling happens in drop.
                 */
                public void dragEnter(DropTargetDragEvent dEvent){}
                public void dragOver(DropTargetDragEvent dEvent){}
                public void dragExit(DropTargetEvent dEvent){}
                public void dropActionChanged(DropTargetDragEvent dEvent){}
                public void drop(DropTargetDropEvent dEvent)
                {
                        boolean ready=false;
                        // Drops that cannot be copied are rejected outright.
                        if((dEvent.getSourceActions()&DnDConstants.ACTION_COPY)!=0)
                        {
                                dEvent.acceptDrop(DnDConstants.ACTION_COPY);
                                Transferable trans=dEvent.getTransferable();
                                DataFlavor[] currentFlavors=dEvent.getCurrentDataFlavors();
                                DataFlavor selectedFlavor=null;
                                for(int i=0;i<currentFlavors.length;i++)
                                {
                                        // Only a file list is accepted; a text drag has no such
                                        // flavor and ends with dropComplete(false).
                                        if(DataFlavor.javaFileListFlavor.equals(currentFlavors[i]))
                                        {
                                                selectedFlavor=currentFlavors[i];
                                                break;
                                        }
                                }
                                if(selectedFlavor!=null)
                                {
                                        try
                                        {
                                                // Only the first dropped file is read; the rest are
                                                // ignored.
                                                Iterator dateien=((List)trans.getTransferData(selectedFlavor)).iterator();
                                                if(dateien.hasNext())
                                                {
                                                        // Granularity is taken from the field as the GPX
                                                        // button does; a non-integer throws and the general
                                                        // catch below shows the message.
                                                        int granu=Integer.parseInt(owner.granuTf.getText());
                                                        owner.granularity=1.0*granu/1000;
                                                        File datei=(File)dateien.next();
                                                        String filePath=datei.getPath();
                                                        // Names ending in "pgmf" or ".pgm" are read as
                                                        // workouts and only "gpx" as GPX. Any other name
                                                        // is handed to convertFromHRM.
                                                        if(filePath.toLowerCase().endsWith("pgmf")||
                                                           filePath.toLowerCase().endsWith(".pgm"))
                                                                owner.convertFromFile(filePath);
                                                        else if(filePath.toLowerCase().endsWith("gpx"))
                                                        {
                                                                // Distance/Slope is selected before the track is
                                                                // read, as the GPX button does.
                                                                owner.type.setSelectedIndex(0);
                                                                owner.convertFromGPX(filePath);
                                                        }
                                                        else
                                                        {
                                                                owner.type.setSelectedIndex(0);
                                                                owner.convertFromHRM(filePath);
                                                        }
                                                }
                                                // Marks the drop done once the list was read, even
                                                // when it was empty.
                                                ready=true;
                                        }
                                        catch(Exception e){JOptionPane.showMessageDialog(this,e.getLocalizedMessage());}
                                }
                                // Tells the drag source whether the transfer succeeded.
                                dEvent.dropComplete(ready);
                        }
                        else dEvent.rejectDrop();
                }
        }

        public static void main(String[] args)
        {
        try
        {
        // If the system look and feel cannot be set, the exception is ignored and Swing's default
        // is kept.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e){}
        JFrame f=new PGMF();
        // Opens at 500 by 620 pixels, 100 pixels from the top-left corner of the screen.
        f.setBounds(100,100,500,620);
        f.setVisible(true);
        // Disposing the frame on close fires windowClosed, which then ends the JVM.
        f.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        f.addWindowListener(new WindowAdapter(){ public void windowClosed(WindowEvent e)
        {System.exit(0);} });
        }
}
