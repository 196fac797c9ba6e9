/*
 * Fills the cells named by a workbook name with the rows of a result set, then redefines that name
 * to cover what was written. The constructor resolves the name to a sheet and a top-left cell
 * through calcRange, which stores col, row and the enlarged range in fields. It then writes an
 * optional header of column names and one sheet row per row returned by next(), typing each cell
 * from the set's column types.
 */
package com.elneza.lang.Excel;

import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.XdrTypes;
import com.elneza.util.ItsDate;

import java.util.StringTokenizer;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class BookSelNameWriter {
    /** Retourne l'index d'une colonne à partir de son code excel */
    int indexOf(String s)
    {
      // Reads the letters as base 26 with A=1: "AB" gives 1*26+2=28, returned zero-based as 27.
      int res = 0;
      for (int i=0; i<s.length(); i++)
        res = res*26 + s.charAt(i)-'A'+1;
      return res-1;
    }
    String newRange;
    /** Retourne le code excel d'une colonne à partir de son index */
    String indexName(int col)
    {
      String t = "";
      // Inverse of indexOf: 27 becomes 28, (28-1)%26 gives B, then (28-1)/26=1 gives A, so "AB".
      for (col++; col>0; col=(col-1)/26)
          t = (char)('A'+(col-1)%26) + t;
      return t;
    }

    /**
     * Only the top-left cell before ':' is used: from "$B$3:$D$10" with w=2 and h=5, col=1 and
     * row=2, giving "$B$3:$C$8", which is w columns and h+1 rows.
     */
    private void calcRange( String original, int w, int h) {
        int p = original.indexOf(':');
        String range = original.substring(0,p);
        newRange = new String(range);
        StringTokenizer st = new StringTokenizer(range,"$");
        String colName = st.nextToken();
        col = indexOf(colName);
        row = Integer.parseInt(st.nextToken())-1;
        newRange = newRange + ":$" + indexName(col+w-1)+"$"+(1+row+h);
      }
    int col;
    int row;
    HSSFCellStyle dateStyle;

    public BookSelNameWriter(HSSFWorkbook book, String selectionName, com.elneza.lang.ResultSet.Set rs, boolean header)
    throws Exception {
      HSSFName hssfname = book.getNameAt(book.getNameIndex(selectionName));
      String hssfrange = hssfname.getReference();
      int excl = hssfrange.indexOf('!');
      String sheetName = hssfrange.substring(0,excl);
      int idxa = book.getSheetIndex(sheetName);
      HSSFSheet tableauA = book.getSheetAt(idxa);
      String range = hssfrange.substring(excl+1);
      calcRange( range, rs.Cols, rs.rs.Rows);
      HSSFRow titre;
      if (header) {
          titre = tableauA.getRow(row);
          if (titre==null) titre = tableauA.createRow(row);
          int n=0; while (n<rs.Cols) {
            HSSFCell cell = titre.getCell((short)(col+n));
            if (cell==null) cell = titre.createCell((short)(col+n));
            cell.setCellType(1);
            cell.setCellValue(rs.ColName[n]);
            n++;
          }
      }
      // Data always starts one row below the named top-left cell, whether or not a header was
      // written.
      row++;
      while (rs.next())
      {
        titre = tableauA.getRow(row);
        if (titre==null) titre = tableauA.createRow(row);
        row++;
        for (int i=0; i<rs.Cols; i++)
        {
          HSSFCell cell = titre.getCell((short)(col+i));
          if (rs.value(i).length()==0) {
            // An empty value deletes any existing cell instead of writing an empty string.
            if (cell!=null) titre.removeCell(cell);
          } else {
            if (cell==null) {
                cell = titre.createCell((short)(col+i));
            } else {
              // Blanking a reused cell clears its former content before the new type and value are
              // set.
              cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
            }
            switch (rs.types[i])
            {
              case XdrTypes.DATE :
                if (dateStyle==null) {
                    dateStyle = book.createCellStyle();
                    dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
                }
                cell.setCellStyle(dateStyle);
                // The value from ItsDate.getDate is multiplied by 1000 because java.util.Date
                // counts milliseconds; the date style is created once and shared.
                cell.setCellValue(new java.util.Date(1000 * ItsDate.getDate(rs.value(i))));
                break;

              case XdrTypes.INT      :
              case XdrTypes.DOUBLE   :
              case XdrTypes.NUMERIC  :
                cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                cell.setCellValue(Double.parseDouble(rs.value(i)));
                break;

              default                :
                cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                cell.setCellValue(rs.value(i));
                break;
            }
          }
        }
      }
      hssfname.setReference(sheetName+"!"+newRange);
      System.out.println(sheetName+"!"+newRange);
    }
}
