/*
 * Swing agent window for composing a mob by hand and writing it through the agent transport. An
 * editable combo box, filled with the type manager's sorted type names, supplies the mob type, and
 * a two-column table holds slot/value rows that the Add Slots button grows one row at a time.
 * Write commits any cell edit, builds a Mob from the typed type and the named rows, and passes it
 * to the transport. Clear discards edits and resets both the type text and the table. The type
 * list is reloaded after init and whenever the type manager changes.
 */
package unsw.cse.mica.tools;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import unsw.cse.mica.MicaException;
import unsw.cse.mica.agent.GUIAgent;
import unsw.cse.mica.data.Mob;
import unsw.cse.mica.util.Debug;
import unsw.cse.mica.util.MicaProperties;

public class MobMaker2 extends GUIAgent implements ActionListener {
  // Button labels, also used as action commands
  public static final String ADDSLOTS = "Add Slots";
  public static final String WRITE = "Write";
  public static final String CLEAR = "Clear";
  
  TypeComboBoxModel typeModel;
  SlotTableModel slotModel;

  JComboBox typeBox;
  JTable slotTable;
    
  /**
   * The models are built before super.init runs. refreshTypes reads the inherited types field, and
   * it is called only once super.init has returned.
   */
  public void init(MicaProperties properties) throws MicaException {
    typeModel = new TypeComboBoxModel();
    slotModel = new SlotTableModel();
    
    // Forces the agent name to MobMaker2, replacing any name given in the properties.
    properties.replace("name", "MobMaker2");
    super.init(properties);
    typeModel.refreshTypes();
  }

  public void createComponents(MicaProperties properties) {
    JPanel contentPane = new JPanel(new BorderLayout());
    
    // Create the top component -- a label followed the a combobox
    JPanel typePanel = new JPanel();
    typePanel.add(new JLabel("Type:"));
    // The box is editable, so a type not in the list can be typed. writeMob reads the editor text,
    // not the selected list item.
    typeBox = new JComboBox(typeModel);
    typeBox.setEditable(true);
    typeBox.setMaximumRowCount(10);
    typePanel.add(typeBox);
    contentPane.add(typePanel, BorderLayout.NORTH);

    // Create the middle component -- a table of slot-value pairs
    slotTable = new JTable(slotModel);
    JScrollPane slotTableScroller = new JScrollPane(slotTable);
    contentPane.add(slotTableScroller, BorderLayout.CENTER);
    
    // Create the bottom component -- buttons to add slots, write the mob and clear
    JPanel buttonPanel = new JPanel(new GridLayout(1,3));
    JButton addButton = new JButton(ADDSLOTS);
    addButton.addActionListener(this);
    buttonPanel.add(addButton);
    JButton writeButton = new JButton(WRITE);
    writeButton.addActionListener(this);
    buttonPanel.add(writeButton);
    JButton clearButton = new JButton(CLEAR);
    clearButton.addActionListener(this);
    buttonPanel.add(clearButton);
    contentPane.add(buttonPanel, BorderLayout.SOUTH);
    
    frame.setContentPane(contentPane);
  }
  
  public void handleTypeManagerChanged() {
    super.handleTypeManagerChanged();
    typeModel.refreshTypes();
  }
  
  public void actionPerformed(ActionEvent e) {
    // The buttons use these constants as their labels, which also serve as their action commands,
    // so the reference comparison matches the constant itself.
    if (e.getActionCommand() == ADDSLOTS) {
      slotModel.extend();
    }
    else if (e.getActionCommand() == WRITE) {
      writeMob();
    }
    else if (e.getActionCommand() == CLEAR) {
      // Cancels the in-progress edit instead of stopping it, so the half-typed value is dropped
      // rather than written back into the table that clear() is about to replace.
      if (slotTable.isEditing()) {
        slotTable.getCellEditor().cancelCellEditing();
      }
      typeBox.getEditor().setItem("");
      slotModel.clear();
    }
  }

  private void writeMob() {
    // Commits a cell still being edited, so text that was typed but not yet confirmed goes into
    // the mob.
    if (slotTable.isEditing()) {
      slotTable.getCellEditor().stopCellEditing();
    }
    String type = (String)typeBox.getEditor().getItem();
    // An empty type writes nothing and shows no message.
    if (type == null || type.length() == 0) {
      return;
    }
    Mob m = new Mob(type);
    // Walks only the first rows entries of data. A row with no slot name is skipped, and a named
    // row with an empty value becomes an empty slot. Example: rows (a,1), (b,empty), (empty,x)
    // give slot a = 1 and empty slot b, and the third row is dropped.
    for (int row = 0; row < slotModel.rows; row++) {
      if (slotModel.data[row][0] != null && slotModel.data[row][0].length() > 0) {
        if (slotModel.data[row][1] != null && slotModel.data[row][1].length() > 0) {
          m.addSlot(slotModel.data[row][0], slotModel.data[row][1]);
        }
        else { 
          m.addEmptySlot(slotModel.data[row][0]);
        }
      }
    }
    // A failed write is shown in a dialog on the frame and logged. The table and type are left as
    // they were, so the user can try again.
    try {
      at.writeMob(m);
    }
    catch (MicaException e) {
      // pop up a dialog box
      JOptionPane.showMessageDialog(frame, "Error writing mob: " + e.toString());
      Debug.dp(Debug.IMPORTANT, "Error writing mob: ");
      e.printStackTrace();
    }
  }
  
  /**
   * Combo box model whose list starts as the single entry mob until refreshTypes replaces it. The
   * selection is stored separately and need not be one of the listed names.
   */
  class TypeComboBoxModel extends AbstractListModel implements ComboBoxModel {
    private String[] typeNames;
    private Object selected;
    
    public TypeComboBoxModel() {
      typeNames = new String[1];
      typeNames[0] = "mob";
    }
    public Object getElementAt(int index) {
      return typeNames[index];
      
    }
    public int getSize() {
      return typeNames.length;
    }
    public Object getSelectedItem() {
      return selected;
    }
    public void setSelectedItem(Object anItem) {
      selected = anItem;
    }
    /**
     * Copies the type manager's names into a list and sorts it, so the box shows them in natural
     * String order.
     */
    private void refreshTypes() {
      Set typeSet = types.getAllTypeNames();
      List l = new ArrayList();
      l.addAll(typeSet);
      Collections.sort(l);
      typeNames = (String[])l.toArray(new String[l.size()]);
    }
  }
  
  /**
   * Table of slot/value strings in which every cell is editable. Column 0 is Slot and column 1 is
   * Value. rows mirrors the row count of data and starts at 1, so the table always has at least
   * one row.
   */
  class SlotTableModel extends AbstractTableModel {
    private int rows, cols;
    private String[][] data;
    public SlotTableModel() {
      super();
      rows = 1;
      cols = 2;
      data = new String[rows][cols];
    }
    public boolean isCellEditable(int row, int col) {
      return true;
    }
    public int getColumnCount() {
      return cols;
    }
    public int getRowCount() {
      return rows;
    }
    public Class getColumnClass(int col) {
      return String.class;
    }
    public Object getValueAt(int row, int col) { 
      return data[row][col];
    }
    public void setValueAt(Object value, int row, int col) {
      data[row][col] = (String)value;
    }
    public String getColumnName(int col) {
      return (col == 1 ? "Value" : "Slot");
    }
    /**
     * Grows the table by one blank row and keeps the existing row arrays. Going from 2 rows to 3,
     * rows 0 and 1 keep their cells and row 2 holds two nulls.
     */
    public void extend() {
      String[][] oldData = data;
      data = new String[oldData.length + 1][2];
      // copy old rows into the new array
      System.arraycopy(oldData, 0, data, 0, oldData.length);
      rows++;
      fireTableDataChanged();
    }
    /**
     * Resets the table to a single empty row and tells it to redraw.
     */
    public void clear() {
      data = new String[1][2];
      rows = 1;
      fireTableDataChanged();
    }
  }

}
