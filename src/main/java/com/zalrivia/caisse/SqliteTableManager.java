package com.zalrivia.caisse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The column lists are filled once, in the constructor, so an instance stays tied to the table and
 * schema it was built with.
 */
public class SqliteTableManager {
	private Context monContexte = null;
	private SQLiteDatabase maBase = null;
	private Boolean afficheTous = true;
	private Boolean allowModification = true;
	private Boolean allowDelete = true;
	private Boolean confirmDelete = true;
	private String tableName = null;
	private String uniqueKey = null;
	private String tableListTitle = null;
	private String tableElementTitle = null;
	private String tableNewElementTitle = null;
	private String tableAddText = "Add";
	private String deleteString = "Delete";
	private String cancelString = "Cancel";
	private String okString = "OK";
	/**
	 * Column last shown by displayTableList. While non-null, saving or deleting redraws the list
	 * with it, and the form's Cancel leaves cancelHandler to the list.
	 */
	private String curNameOfCol = null;
	private Integer nbCols = 0;
	/**
	 * 0 means plain dark gray row backgrounds; any other value is applied as a drawable resource
	 * to every row.
	 */
	private Integer listBackgroundDrawableRessource = 0;
	/**
	 * -1 keeps the platform dialog animation; any other value is set as the window animation
	 * style.
	 */
	private Integer specialAnimation = -1;
	private ArrayList<String> colNameList = new ArrayList<String>();
	/**
	 * Optional subset and order of columns for the edit form; each name must also appear in
	 * colNameList, since its affinity is looked up there.
	 */
	private ArrayList<String> colMyNameList = null;
	/**
	 * Labels indexed by display position, the same positions as the form's column list.
	 */
	private ArrayList<String> colDescribeList = null;
	/**
	 * Each entry is {columnName, value} and is written on every save, after the form fields.
	 */
	private ArrayList<String[]> colForceValue = null;
	private ArrayList<String> colTypeList = new ArrayList<String>();
	private ArrayList<String> colAffinityList = new ArrayList<String>();
	/**
	 * Indexed by display position. A non-null entry k turns field k into a choice list, with
	 * get(0) the stored values and get(1) the matching labels, both of equal length. When set, it
	 * needs an entry, possibly null, for each displayed column.
	 */
	private ArrayList<ArrayList<ArrayList<String>>> colSpinners = null;
	/**
	 * When set, the list is drawn into this layout instead of a dialog.
	 */
	private LinearLayout layoutToFillWithList = null;
	/**
	 * Builder reused across list redraws; curAlert is the dialog last created from it and is
	 * hidden before the next one is built.
	 */
	private AlertDialog.Builder curDialog = null;
	private Dialog curAlert = null;
	/**
	 * refreshHandler gets an empty message after each save or delete, cancelHandler when a list or
	 * stand-alone form is cancelled, and okHandler after a save when no list is tracked.
	 */
	private Handler refreshHandler = null;
	private Handler cancelHandler = null;
	private Handler okHandler = null;
	/**
	 * Columns are read immediately, so the table must exist when the manager is built. tableName
	 * and uniqueKey are spliced into SQL text as they are.
	 */
	SqliteTableManager (Context contexte, SQLiteDatabase laBase, String tableName, String uniqueKey) {
		this.maBase = laBase;
		this.tableName = tableName;
		this.monContexte = contexte;
		this.uniqueKey = uniqueKey;
		this.nbCols = fillColNameList ();		
	}
	
	private Integer fillColNameList () {
		int nbLines=0;
		int colName=0; 
		int colType=0;
		String myName=null;
		String myType=null;
		Integer nbColsFound = 0;
		String describeTable = "PRAGMA table_info("+tableName+");";
	    Cursor curseurDescribeTable = maBase.rawQuery(describeTable, null);
	    colName = curseurDescribeTable.getColumnIndex("name");
	    colType = curseurDescribeTable.getColumnIndex("type");
	    if (!curseurDescribeTable.moveToFirst()) {
	    	// Retour anormal
	    	curseurDescribeTable.close();
	    	nbColsFound = -1;
	    } else {
		    do {
		    	nbLines++;
				myName = curseurDescribeTable.getString(colName);
				myType = curseurDescribeTable.getString(colType);
				colNameList.add(myName);
				// The checks below run in order and the first match wins: 'BIGINT' gives INTEGER,
				// 'VARCHAR(20)' TEXT, 'DOUBLE PRECISION' REAL, and 'DECIMAL(10,2)' falls through
				// to NUMERIC.
				colTypeList.add(myType);
				// SQLite type affinity derived from the declared column type
				if (myType.toUpperCase().contains("INT")) { colAffinityList.add("INTEGER"); }
				else if (myType.toUpperCase().contains("CHAR")) { colAffinityList.add("TEXT"); }
				else if (myType.toUpperCase().contains("CLOB")) { colAffinityList.add("TEXT"); }
				else if (myType.toUpperCase().contains("TEXT")) { colAffinityList.add("TEXT"); }
				else if (myType.toUpperCase().contains("BLOB")) { colAffinityList.add("NONE"); }
				else if (myType.toUpperCase().contains("REAL")) { colAffinityList.add("REAL"); }
				else if (myType.toUpperCase().contains("FLOAT")) { colAffinityList.add("REAL"); }
				else if (myType.toUpperCase().contains("DOUBLE")) { colAffinityList.add("REAL"); }
				else  { colAffinityList.add("NUMERIC"); }
			} while(curseurDescribeTable.moveToNext());
		    curseurDescribeTable.close();
		    nbColsFound = nbLines;
	    }
		return nbColsFound;
	}
	
	/**
	 * Labels each row with the key column itself, so the list shows the keys.
	 */
	public void displayTableList () {
		displayTableList (uniqueKey);
	}
	
	/**
	 * Shows one tappable row per record, labelled with nameOfCol, preceded by an Add row when
	 * modification is allowed. The whole view is rebuilt on each call, which is how saves and
	 * deletes refresh it.
	 */
	public void displayTableList (String nameOfCol) {
		int i=0;
		AlertDialog.Builder dialog=null;
    	String queryExtractData = "SELECT ";
    	String valCol = null;
	    final Cursor curseurDumpTable;
		// Stored so the edit form can redraw this same list after a save or delete.
		this.curNameOfCol=nameOfCol;
    	// Dialog mode reuses curDialog and hides the alert from the previous call; layout mode
    	// only empties the target layout.
    	if (layoutToFillWithList==null) {
    		if (this.curDialog==null) {
        		dialog = new AlertDialog.Builder(monContexte);
        		this.curDialog=dialog;
    		} else {
    			dialog = this.curDialog;
    			if (this.curAlert!=null) {
    				this.curAlert.hide();
    			}
    		}
    	} else {
    		layoutToFillWithList.removeAllViews(); 
    	}
        ScrollView monScroll = new ScrollView (monContexte);
        LinearLayout allLines = new LinearLayout (monContexte);
        allLines.setOrientation(LinearLayout.VERTICAL);
        allLines.setBackgroundColor(Color.LTGRAY);
        allLines.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // One params object is shared by every row; its height ends at 80, replacing the 50 given
        // here.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 50);
        layoutParams.setMargins(0, 2, 0, 2);
        layoutParams.height=80;        
        monScroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Column 0 is always the key and column 1 the label, e.g. SELECT id, name FROM t;, which
		// the row loop reads by index.
		queryExtractData = queryExtractData+uniqueKey+", "+nameOfCol;
		queryExtractData = queryExtractData+" FROM "+tableName+";";
	    curseurDumpTable = maBase.rawQuery(queryExtractData, null);
	    if (this.allowModification) {
		    TextView lineAdd = new TextView (monContexte);
		    lineAdd.setTextColor(Color.WHITE);
	    	lineAdd.setText(this.tableAddText);
	    	LinearLayout addLine = new LinearLayout (monContexte);
	    	addLine.setOrientation(LinearLayout.HORIZONTAL);
	    	if (this.listBackgroundDrawableRessource==0) {
	    		addLine.setBackgroundColor(Color.DKGRAY);
	    	} else {
	    		addLine.setBackgroundResource(this.listBackgroundDrawableRessource);
	    	}
	    	addLine.addView(lineAdd);	    		    
	    	addLine.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
			    	// null asks the form for a new record.
			    	editTableElement (null);
				}
	    	});
	    	allLines.addView(addLine, layoutParams);
		}
		if (curseurDumpTable.moveToFirst()) {
	    	do {
	    		i++;
	    		TextView col1 = new TextView (monContexte);
	    		col1.setTextColor(Color.WHITE);
	    		// The first cell stays empty; only the label cell shows text.
	    		col1.setText("");
	    		TextView col2 = new TextView (monContexte);
	    		col2.setTextColor(Color.WHITE);	    		
	    		// Captured as final per row so each listener opens its own record.
	    		final String valIdx = curseurDumpTable.getString(0);
	    		valCol = curseurDumpTable.getString(1);
	    		col2.setText(valCol);
	    		LinearLayout oneLine = new LinearLayout (monContexte);
	    		oneLine.setOrientation(LinearLayout.HORIZONTAL);
	    		if (this.listBackgroundDrawableRessource==0) {
	    			oneLine.setBackgroundColor(Color.DKGRAY);
	    		} else {
	    			oneLine.setBackgroundResource(this.listBackgroundDrawableRessource);
	    		}
	    		oneLine.addView(col1);
	    		oneLine.addView(col2);
	    		oneLine.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
				    	editTableElement (valIdx);
					}
		    	});
	    		allLines.addView(oneLine, layoutParams);
			} while(curseurDumpTable.moveToNext());
		}
	    curseurDumpTable.close();
	    monScroll.addView(allLines);
	    // In layout mode no dialog and no Cancel button are created.
	    if (layoutToFillWithList!=null) {
	    	layoutToFillWithList.addView(monScroll);
	    } else {
		    dialog.setView(monScroll);
		    if (this.tableListTitle!=null) { dialog.setTitle(this.tableListTitle); }
		    dialog.setNeutralButton(this.cancelString, new Dialog.OnClickListener() { 
		    	public void onClick(android.content.DialogInterface dialog, int whichButton) {
		    		if (dialog != null)
					{
						// The list's Cancel notifies cancelHandler before closing.
						if (cancelHandler!=null) { cancelHandler.sendEmptyMessage(0); }
						dialog.cancel();
					}
					
				} } );
		    // Kept so the next redraw can hide it.
		    curAlert = dialog.create();
		    if (this.specialAnimation==-1) {
		    	curAlert.show();
		    } else {
		    	curAlert.getWindow().getAttributes().windowAnimations = this.specialAnimation;
		    	curAlert.show();
		    }
	    }    
	}
	
	/**
	 * Opens a form for the record whose key equals uniqueId, or for a new record when uniqueId is
	 * null. If no row has that key, it returns without showing anything.
	 */
	public void editTableElement (final String uniqueId) {
		int i=0;
		final ArrayList<View> editTextList = new ArrayList<View>();	
		Cursor curseurGetRecord = null;
		ArrayList<String> colNameListToUse = null;
		// The form covers colMyNameList when set, otherwise every column.
		if (this.colMyNameList==null) {
			colNameListToUse=colNameList;
		} else {
			colNameListToUse=this.colMyNameList;
		}
		final int nbColsToDisplay = colNameListToUse.size();
    	String queryExtractData = "SELECT ";
		final AlertDialog.Builder dialog = new AlertDialog.Builder(monContexte);		
        final ScrollView monScroll = new ScrollView (monContexte);
        final LinearLayout allLines = new LinearLayout (monContexte);
        allLines.setOrientation(LinearLayout.VERTICAL);
        allLines.setBackgroundColor(Color.LTGRAY);
        allLines.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 50);
        layoutParams.setMargins(0, 2, 0, 2);
		monScroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));		
		if (uniqueId!=null) {
			// The key is selected first, so display column i sits at cursor index i+1; with
			// columns {name, price}: SELECT id, name, price FROM t WHERE id = ?;
			queryExtractData = queryExtractData+uniqueKey;
			for (i=0;i<nbColsToDisplay;i++) {
				queryExtractData = queryExtractData+", "+colNameListToUse.get(i);
			}
			queryExtractData = queryExtractData+" FROM "+tableName+" WHERE ";
			queryExtractData = queryExtractData+uniqueKey+" = ?;";
		    // uniqueId is bound as a parameter, not spliced into the text.
		    curseurGetRecord = maBase.rawQuery(queryExtractData, new String[] { uniqueId });
		    if (!curseurGetRecord.moveToFirst()) {
		    	curseurGetRecord.close();
		    	return;
		    }
		} 
		i=0;
		// Each pass builds one label/value row for display column i; the value widget depends on
		// colSpinners and allowModification.
		while (i <nbColsToDisplay) {
			TextView col1 = new TextView (monContexte);
			col1.setTextColor(Color.WHITE);
			if (colDescribeList==null) {
				col1.setText(colNameListToUse.get(i)+" : ");
			} else {
				col1.setText(colDescribeList.get(i)+" : ");
			}
			View myCol2;
    		if ((this.colSpinners!=null)&&(this.colSpinners.get(i)!=null)) {
    			if (this.allowModification) {
    	    		Spinner col2 = new Spinner (monContexte);
    	    		// The id is the display position, which is also the widget's index in
    	    		// editTextList.
    	    		col2.setId(i);
    	    		int nbElement = this.colSpinners.get(i).get(0).size();
    	    		String[] array_spinner = new String[nbElement];
    	    		for (int j=0;j<nbElement;j++) {
    	    			// Spinner positions follow get(1), and get(0) at the same position holds
    	    			// what is stored.
    	    			array_spinner[j]=this.colSpinners.get(i).get(1).get(j);
    	    		}
    	    		ArrayAdapter adapter = new ArrayAdapter(monContexte, android.R.layout.simple_spinner_item, array_spinner);
    	    		col2.setAdapter(adapter);
    	    		if (uniqueId!=null) {
    	    			// indexOf maps the stored value to its position; with get(0) {null,
    	    			// a.png}, a stored NULL selects position 0.
    	    			col2.setSelection(this.colSpinners.get(i).get(0).indexOf(curseurGetRecord.getString(i+1)));
    	    		} else {
    	    			// A new record starts on the first choice.
    	    			col2.setSelection(0);
    	    		}
    	    		myCol2 = col2;    	    		
    			} else {
    				TextView col2 = new TextView (monContexte);
    				col2.setTextColor(Color.WHITE);	    		    		
    				// A new record shows nothing, and a stored value missing from get(0) is shown
    				// as stored.
    				String valStockee = (uniqueId!=null) ? curseurGetRecord.getString(i+1) : "";
    				int numVal = this.colSpinners.get(i).get(0).indexOf(valStockee);
    				col2.setText((numVal==-1) ? valStockee : this.colSpinners.get(i).get(1).get(numVal));
    				myCol2 = col2;
    			}
    		} else if (this.allowModification) {
				EditText col2 = new EditText (monContexte);
				col2.setId(i);
				col2.setTextColor(Color.BLACK);
				if (uniqueId!=null) {
					col2.setText(curseurGetRecord.getString(i+1));
				} else {
					col2.setText("");
				}
				// The affinity is found by the column's real name, since colNameListToUse may be a
				// reordered subset.
				String affinity = this.colAffinityList.get(this.colNameList.indexOf(colNameListToUse.get(i)));
				// INTEGER and NUMERIC get a signed number keypad, REAL adds the decimal point,
				// everything else a text keyboard.
				if (affinity.contentEquals("INTEGER")||affinity.contentEquals("NUMERIC")) {
					col2.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if (affinity.contentEquals("REAL")) {
					col2.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_NORMAL|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);		
				} else {
					col2.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				myCol2 = col2;
			} else  {
				// Read-only fields are plain text, and no OK button is added below, so they are
				// never read back.
				TextView col2 = new TextView (monContexte);
				col2.setTextColor(Color.WHITE);	    		    		
				col2.setText((uniqueId!=null) ? curseurGetRecord.getString(i+1) : "");
				myCol2 = col2;
			}
			LinearLayout oneLine = new LinearLayout (monContexte);
			oneLine.setOrientation(LinearLayout.HORIZONTAL);
    		if (this.listBackgroundDrawableRessource==0) {
    			oneLine.setBackgroundColor(Color.DKGRAY);
    		} else {
    			oneLine.setBackgroundResource(this.listBackgroundDrawableRessource);
    		}
    		layoutParams.height=80;        
    		oneLine.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    		// Weights 0.4 and 0.6 out of a sum of 1 give the label 40% of the row width and the
    		// value 60%.
    		oneLine.setWeightSum(1);
    		col1.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.4f));
    		myCol2.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.6f));
    		oneLine.addView(col1);
    		oneLine.addView(myCol2);
    		// editTextList keeps the value widgets in display order; the OK handler reads entry i
    		// back as field i.
    		editTextList.add(myCol2);
    		allLines.addView(oneLine, layoutParams);
			i++;
		}
		if (uniqueId!=null) {
			curseurGetRecord.close();
		}
		monScroll.addView(allLines);
		dialog.setView(monScroll);
        if (uniqueId!=null) {
			if (tableElementTitle!=null) { dialog.setTitle(tableElementTitle); }
		} else {
    		if (tableNewElementTitle!=null) { dialog.setTitle(tableNewElementTitle); }
    	}
		// Saving is offered only when modification is allowed.
		if (this.allowModification) {
			// Final copy so the listener reads the same column list the form was built from.
			final ArrayList<String> list = colNameListToUse;
			dialog.setPositiveButton(okString, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ContentValues args = new ContentValues();
					int i;
					String valeurSaisie;
					String valeurForcee;
					String affinity;
					for (i=0;i<nbColsToDisplay;i++) {
						affinity=colAffinityList.get(colNameList.indexOf(list.get(i)));
						if ((colSpinners!=null)&&(colSpinners.get(i)!=null)) {
							// For a choice column the stored value is taken from get(0) at the
							// selected position, not the label shown.
							int numSelected = ((Spinner)editTextList.get(i)).getSelectedItemPosition();
							valeurSaisie = colSpinners.get(i).get(0).get(numSelected);
						} else {
							valeurSaisie = ((TextView)editTextList.get(i)).getText().toString();
						}
						// Input that is not a plain int is stored as typed, and SQLite converts
						// it by the column's affinity, as for a CSV import. For example, "12.5"
						// in a NUMERIC column gives 12.5, 3760000000024 stays whole in an
						// INTEGER one, and an empty field stays empty.
						if (affinity.contentEquals("INTEGER")||affinity.contentEquals("NUMERIC")) {
							try {
								args.put(list.get(i), Integer.parseInt(valeurSaisie));
							} catch (Exception e) {
								args.put(list.get(i), valeurSaisie);
							}
						} else if (affinity.contentEquals("REAL")) {
							try {
								args.put(list.get(i), Double.valueOf(valeurSaisie));
							} catch (Exception e) {
								args.put(list.get(i), valeurSaisie);
							}
						} else {
							args.put(list.get(i), valeurSaisie);
						}
					}
					// Forced values come after the form fields, so a forced column also shown in
					// the form ends with the forced value, as put replaces a key. They are parsed
					// with no fallback, so a numeric column needs a value that parses.
					if (colForceValue!=null) {
						for (i=0;i<colForceValue.size();i++) {
							affinity=colAffinityList.get(colNameList.indexOf(colForceValue.get(i)[0]));
							valeurForcee = colForceValue.get(i)[1];
							if (affinity.contentEquals("INTEGER")||affinity.contentEquals("NUMERIC")) {
								args.put(colForceValue.get(i)[0], Integer.parseInt(valeurForcee));
							} else if (affinity.contentEquals("REAL")) {
								args.put(colForceValue.get(i)[0], Double.valueOf(valeurForcee));
							} else {
								args.put(colForceValue.get(i)[0], valeurForcee);
							}
						}
					}
					// A null key inserts a new row; otherwise only the row whose key equals
					// uniqueId is updated, with the key bound as a parameter.
					if (uniqueId==null) {
						maBase.insert(tableName, null, args);
					} else {
						String[] whereArgs = new String[1]; 
						whereArgs[0]=uniqueId;
						maBase.update(tableName, args, uniqueKey + " = ?", whereArgs);
					}
					// Redraw the tracked list when there is one, otherwise tell okHandler;
					// refreshHandler is notified in both cases.
					if (curNameOfCol!=null) {
						displayTableList (curNameOfCol);
					} else if (okHandler!=null) {
						okHandler.sendEmptyMessage(0);
					}
					if (refreshHandler!=null) { refreshHandler.sendEmptyMessage(0); }
				}
			});
			
		}
	    dialog.setNeutralButton(cancelString, new Dialog.OnClickListener() { 
	    	public void onClick(android.content.DialogInterface dialog, int whichButton) {
	    		if (dialog != null)
				{
	    			 // When a list is tracked, cancelling the form returns to it without notifying
	    			 // cancelHandler; only a stand-alone form reports the cancel.
	    			 if (curNameOfCol==null) {
	    				 if (cancelHandler!=null) { cancelHandler.sendEmptyMessage(0); }
	    			 }
	    			dialog.cancel();
				}
			} 
		} );
	    // Delete appears only for an existing record when both modification and deletion are
	    // allowed.
	    if ((allowModification)&&(allowDelete)) {
		    if (uniqueId!=null) {
		    	dialog.setNegativeButton(deleteString, new Dialog.OnClickListener() { 
			    	public void onClick(android.content.DialogInterface dialog, int whichButton) {
			    		if (dialog != null)
						{
			    			// With confirmation, the row is deleted only from the second dialog's
			    			// OK; either way this form closes right after.
			    			if (confirmDelete) {
			    				doConfirmDelete (uniqueId);
			    			} else  {
			    				String[] whereArgs = new String[1]; 
			    				whereArgs[0]=uniqueId;
			    				maBase.delete(tableName, uniqueKey + " = ?", whereArgs);
			    				if (curNameOfCol!=null) {
			    					displayTableList (curNameOfCol);
			    				}
			    				if (refreshHandler!=null) { refreshHandler.sendEmptyMessage(0); }
			    			}
							dialog.cancel();
						}
					} 
				} );
		    }
	    }
	    // -1 shows the builder directly; otherwise the dialog is created first so its window
	    // animation can be set.
	    if (this.specialAnimation==-1) {
	    	dialog.show();
	    } else {
	    	Dialog alert = dialog.create();
			alert.getWindow().getAttributes().windowAnimations = this.specialAnimation;
			alert.show();
	    }
	}

	/**
	 * Asks for confirmation and, on OK, deletes the row with that key, redraws the tracked list
	 * and notifies refreshHandler. Its Cancel does nothing beyond closing.
	 */
	private void doConfirmDelete (final String uniqueId) {	
		// On demande une confirmation pour l'effacement
		AlertDialog.Builder dialog = new AlertDialog.Builder(monContexte);
		dialog.setMessage(R.string.alert);
		dialog.setTitle(R.string.delete_warning);
		dialog.setCancelable(true);
		dialog.setPositiveButton(this.okString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String[] whereArgs = new String[1]; 
				whereArgs[0]=uniqueId;
				maBase.delete(tableName, uniqueKey + " = ?", whereArgs);
				if (curNameOfCol!=null) {
					displayTableList (curNameOfCol);
				}
				if (refreshHandler!=null) { refreshHandler.sendEmptyMessage(0); }
			}
		});
		dialog.setNeutralButton(this.cancelString, new Dialog.OnClickListener() { 
	    	public void onClick(android.content.DialogInterface dialog, int whichButton) {  
			} 
		});
		
		Dialog alert = dialog.create();
		// This dialog always uses the DialogAnimation style, whatever specialAnimation holds.
		alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		alert.show();
	}

	
	/**
	 * Builds one colSpinners entry from a table: list 0 holds the valCol values to store and list
	 * 1 the affCol labels, in row order and of equal length. An empty table yields two empty
	 * lists.
	 */
	public ArrayList<ArrayList<String>> fillValAff (String tableName, String valCol, String affCol) {
		ArrayList<ArrayList<String>> valAff = new ArrayList<ArrayList<String>>();
		ArrayList<String> val = new ArrayList<String>();
		ArrayList<String> aff = new ArrayList<String>();
    	String queryExtractData = "SELECT ";
	    final Cursor curseurDumpTable;
		// Column and table names are spliced into the SQL text as they are.
		queryExtractData = queryExtractData+valCol+", "+affCol;
		queryExtractData = queryExtractData+" FROM "+tableName+";";
	    curseurDumpTable = maBase.rawQuery(queryExtractData, null);
		if (curseurDumpTable.moveToFirst()) {
	    	do {
	    		val.add(curseurDumpTable.getString(0));
	    		aff.add(curseurDumpTable.getString(1));
			} while(curseurDumpTable.moveToNext());
		}
		curseurDumpTable.close();
 		valAff.add(val);
 		valAff.add(aff);
		return valAff;
	}
	
	/**
	 * Builds a colSpinners entry of the file names in a directory, headed by a null value with a
	 * placeholder label, so a record can hold no file.
	 */
	public ArrayList<ArrayList<String>> fillValImages (String repertoireImages) {
		ArrayList<ArrayList<String>> valAff = new ArrayList<ArrayList<String>>();
		ArrayList<String> val = new ArrayList<String>();
		ArrayList<String> aff = new ArrayList<String>();	    
		// A null value saves as SQL NULL, and a stored NULL reselects this entry, since
		// indexOf(null) finds position 0.
		val.add(null);
		aff.add("-- Aucune --");
		try { 
	        File root = new File(repertoireImages); 
	        // A missing path or a non-directory leaves only the placeholder entry.
	        if (root.exists()) { 
	            if (root.isDirectory()) {  
	                File[] listeDir = root.listFiles();  
	                for (File f : listeDir) {  
	                    // Only regular files are listed, each name used as both value and label,
	                    // in the order listFiles returns them.
	                    if (f.isFile()) {  
	                    	val.add(f.getName());
	                    	aff.add(f.getName());
	                    }  
	                }  
	            }  
	        }  
        } catch (Exception e) { 
           // Any exception is printed, and the lists built so far are still returned.
           e.printStackTrace();  
        }
 		valAff.add(val);
 		valAff.add(aff);
		return valAff;
	}
	
	public ArrayList<String> getColNameList() {
		// Returns the live list, not a copy.
		return colNameList;
	}

	public ArrayList<String> getColDescribeList() {
		return colDescribeList;
	}

	public ArrayList<String> getColMyNameList() {
		return colMyNameList;
	}

	public Boolean getAfficheTous() {
		return afficheTous;
	}

	public Integer getSpecialAnimation() {
		return specialAnimation;
	}

	/**
	 * Setters return this so calls can be chained before displayTableList or editTableElement.
	 */
	public SqliteTableManager setLibellesLignes(ArrayList<String> colDescribeList) {
		this.colDescribeList = colDescribeList;
		return this;
	}

	public SqliteTableManager setColMyNameList(ArrayList<String> colMyNameList) {
		this.colMyNameList = colMyNameList;
		return this;
	}


	public SqliteTableManager setAfficheTous(Boolean afficheTous) {
		this.afficheTous = afficheTous;
		return this;
	}

	public SqliteTableManager setSpecialAnimation(Integer specialAnimation) {
		this.specialAnimation = specialAnimation;
		return this;
	}

	public SqliteTableManager setTableListTitle(String tableListTitle) {
		this.tableListTitle = tableListTitle;
		return this;
	}

	public SqliteTableManager setTableElementTitle(String tableElementTitle) {
		this.tableElementTitle = tableElementTitle;
		return this;
	}

	public SqliteTableManager setTableNewElementTitle(String tableNewElementTitle) {
		this.tableNewElementTitle = tableNewElementTitle;
		return this;
	}

	public SqliteTableManager setTableListTitle(int numTableListTitle) {
		// Resource-id overloads resolve the string through the context when the setter is called.
		this.tableListTitle = this.monContexte.getText(numTableListTitle).toString();
		return this;
	}

	public SqliteTableManager setTableAddText(String tableAddText) {
		this.tableAddText = tableAddText;
		return this;
	}

	public SqliteTableManager setTableAddText(int numTableAddText) {
		this.tableAddText = this.monContexte.getText(numTableAddText).toString();
		return this;
	}

	public SqliteTableManager setDeleteString(String deleteString) {
		this.deleteString = deleteString;
		return this;
	}

	public SqliteTableManager setDeleteString(int numDeleteString) {
		this.deleteString = this.monContexte.getText(numDeleteString).toString();
		return this;
	}

	public SqliteTableManager setCancelString(String cancelString) {
		this.cancelString = cancelString;
		return this;
	}

	public SqliteTableManager setCancelString(int numCancelString) {
		this.cancelString = this.monContexte.getText(numCancelString).toString();
		return this;
	}

	public SqliteTableManager setOkString(String okString) {
		this.okString = okString;
		return this;
	}

	public SqliteTableManager setOkString(int numOkString) {
		this.okString = this.monContexte.getText(numOkString).toString();
		return this;
	}
	
	public SqliteTableManager setListBackgroundDrawableRessource(Integer listBackgroundDrawableRessource) {
		this.listBackgroundDrawableRessource = listBackgroundDrawableRessource;
		return this;
	}

	public SqliteTableManager setLayoutToFillWithList(LinearLayout layoutToFillWithList) {
		this.layoutToFillWithList = layoutToFillWithList;
		return this;
	}
	
	public SqliteTableManager setColSpinners(ArrayList<ArrayList<ArrayList<String>>> colSpinners) {
		// Needs an entry per displayed column, by position in the form's column list.
		this.colSpinners = colSpinners;
		return this;
	}

	public SqliteTableManager setAllowModification(Boolean allowModification) {
		this.allowModification = allowModification;
		return this;
	}

	public SqliteTableManager setAllowDelete(Boolean allowDelete) {
		this.allowDelete = allowDelete;
		return this;
	}

	public SqliteTableManager setConfirmDelete(Boolean confirmDelete) {
		this.confirmDelete = confirmDelete;
		return this;
	}

	public SqliteTableManager setColForceValue(ArrayList<String[]> colForceValue) {
		this.colForceValue = colForceValue;
		return this;
	}

	public SqliteTableManager setRefreshHandler(Handler refreshHandler) {
		this.refreshHandler = refreshHandler;
		return this;
	}

	public SqliteTableManager setCancelHandler(Handler cancelHandler) {
		this.cancelHandler = cancelHandler;
		return this;
	}

	public SqliteTableManager setOkHandler(Handler okHandler) {
		this.okHandler = okHandler;
		return this;
	}


}
