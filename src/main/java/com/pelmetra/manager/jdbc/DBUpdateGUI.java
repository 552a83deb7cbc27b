/*
 * Builds a fixed-size Swing window for a database update run. A read-only text area in a scroll
 * pane fills the center, and a strip below holds two status labels and a progress bar. The
 * constructor creates the widgets, lays them out and shows the frame. It then passes the frame,
 * the database argument, the text area, the progress bar and both labels to a new DBUpdater. The
 * text area and progress bar are static, so each new instance replaces what an earlier one stored.
 */
package com.pelmetra.manager.jdbc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DBUpdateGUI {
	JFrame frame = new JFrame("PELMETRA Database Update");
	
	Container container = frame.getContentPane();
	
	/**
	 * Static and reassigned by every constructor call, so it always refers to the most recently
	 * built window's text area.
	 */
	static JTextArea console;
	
	static JProgressBar updateProgress;
	
	public DBUpdateGUI(String database) {
		// initialize components
		console = new JTextArea("",25,65);
		console.setEditable(false);
		// The range is 0 to 18 and the painted string shows percent complete, so a value of 9
		// displays as 50%.
		updateProgress = new JProgressBar(0,18);
		updateProgress.setStringPainted(true);
		
		JScrollPane scrollPane = new JScrollPane(console);
		
		JLabel label = new JLabel("Beginning update process.");
		label.setVisible(true);
		JLabel label2 = new JLabel("Updating Database Structure.");
		label2.setVisible(true);
		
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel2 = new JPanel();
		
		// Each label and the bar get their own GridBagLayout and constraints; REMAINDER width
		// makes the component the last one in its row, and the insets leave 30 pixels on the left
		// and right.
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,30,0,30);
		c.ipadx = 5;
		gb.setConstraints(label2, c);
		panel2.setLayout(gb);
		panel2.add(label2);
		
		// New layout and constraint objects, so the second panel does not share the first panel's
		// GridBagLayout.
		gb = new GridBagLayout();
		c = new GridBagConstraints();
		JPanel panel = new JPanel();
		
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,30,0,30);
		c.ipadx = 5;
		gb.setConstraints(label, c);
		panel.setLayout(gb);
		panel.add(label);
		
		gb = new GridBagLayout();
		c = new GridBagConstraints();
		JPanel panel3 = new JPanel();
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,10,10,10);
		c.ipadx = 0;
		c.ipady = 0;
		gb.setConstraints(updateProgress, c);
		panel3.setLayout(gb);
		panel3.add(updateProgress);
		
		JPanel panel4 = new JPanel();
		// Three equal-height rows, top to bottom: "Updating Database Structure.", "Beginning
		// update process.", then the progress bar.
		panel4.setLayout(new GridLayout(3,1));
		panel4.add(panel2);
		panel4.add(panel);
		panel4.add(panel3);
		
		container.setLayout(new BorderLayout());
		container.add(scrollPane, BorderLayout.CENTER);
		container.add(panel4, BorderLayout.SOUTH);
		
		frame.setSize(740,450);
		frame.setResizable(false);
		frame.setVisible(true);
		
		// Closing the window ends the whole JVM, not just this frame.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// The icon file is looked up in the working directory when the program runs.
		ImageIcon img = new ImageIcon(System.getProperty("user.dir") + System.getProperty("file.separator") + "appicon.gif");
		frame.setIconImage(img.getImage());
		
		// Built after the frame is already visible; this class keeps no reference to the updater.
		new DBUpdater(frame,database,console,updateProgress,label,label2);
	}
	public static void main(String[] args) {
		// The first command-line argument is the database; with no arguments an empty string is
		// passed.
		if(args.length > 0)
			new DBUpdateGUI(args[0]);
		else
			new DBUpdateGUI("");
	}
}
