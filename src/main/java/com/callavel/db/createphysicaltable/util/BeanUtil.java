/*
 * Converts column edit beans for two uses: TableColumn and TablePKColumn objects on the model
 * side, and ColumnDisp rows for display. On the display side, getTypeDisp renders
 * "TYPE(size,digits)" and getChangeDisp renders "old->new" pairs. The caller supplies a regex that
 * is matched against the upper-cased type name to decide whether the size is shown.
 */
package com.callavel.db.createphysicaltable.util;

import com.callavel.db.createphysicaltable.model.ColumnChangedInfo;
import com.callavel.db.createphysicaltable.model.ColumnDisp;
import com.callavel.db.createphysicaltable.model.CreateColumnInfoBean;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.TablePKColumn;

import java.util.ArrayList;
import java.util.List;

public class BeanUtil {
	public static TableColumn convertToTableColumn(CreateColumnInfoBean from)
	{
		TableColumn col=new TableColumn();
		col.setColumnName(from.getNewColumnName());
		col.setColumnSize(from.getColumnSize());
		col.setDecimalDigits(from.getDecimalDigits());
		col.setTypeName(from.getTypeName());
		col.setNotNull(from.isNotNull());
		col.setUniqueKey(from.isUnique());
		col.setUniqueConstraintName(from.getUniqueConstraintName());
		col.setRemarks(from.getRemarks());
		return col;
	}
	/**
	 * Keeps only beans flagged as primary key, in list order, and records each by its old column
	 * name; an empty input gives an empty list.
	 */
	public static List<TablePKColumn> convertToTablePKColumns(List<CreateColumnInfoBean> froms)
	{
		List<TablePKColumn> list=new ArrayList<>();
		for (CreateColumnInfoBean cc : froms) {
			if(cc.isPrimaryKey())//主键
			{
				TablePKColumn col=new TablePKColumn();
				col.setColumnName(cc.getOldColumnName());
				list.add(col);
			}
		}
		return list;
	}

	public static void main(String[] args) throws Exception{
	}
	public static ColumnDisp convertToColumnDispFromCrateColumnInfoBean(CreateColumnInfoBean col,String visibleColumnSizePattern)
	{
		//status=0是TableStatus.STATUS_NULL
		ColumnDisp disp=new ColumnDisp();
		disp.setColumnName(col.getNewColumnName());
		String typeDisp=col.getTypeName();
		// The size suffix is added only when the pattern matches the whole upper-cased type name
		// and the size is positive; for a matching type, varchar with size 50 gives "VARCHAR(50)"
		// and number with 10 and 2 gives "NUMBER(10,2)". Unlike getTypeDisp, this path never turns
		// NUMBER(22,0) into INTEGER.
		if(col.getTypeName().toUpperCase().matches(visibleColumnSizePattern)&&col.getColumnSize()>0)//需要显示字段大小
		{
			typeDisp+="("+col.getColumnSize();
			if(col.getDecimalDigits()>0)
				typeDisp+=","+col.getDecimalDigits();
			typeDisp+=")";
		}
		disp.setType(typeDisp.toUpperCase());
		// Flags are set to "true" or an empty string, never "false".
		disp.setIsPrimaryKey(col.isPrimaryKey()?"true":"");//主键
		disp.setNotNull(col.isNotNull()?"true":"");//非空
		disp.setUnique(col.isUnique()?"true":"");//唯一
		return disp;
	}
	public static ColumnDisp convertToColumnDispFromColumnChangeInfo(ColumnChangedInfo col,String visibleColumnSizePattern)
	{
		ColumnDisp disp=new ColumnDisp();
		disp.setStatus(col.getStatus());//将字段的状态即是否修改都设置到结果中
		TableColumn oldColumn=col.getOldColumn();
		CreateColumnInfoBean newColumn=col.getNewColumn();
		// Both present means an edited column, and each attribute is shown as "old->new" when it
		// differs, otherwise as the plain value. When both are null, only the status is set.
		if(oldColumn!=null&&newColumn!=null)//改动字段（除了DEL）
		{
			String newColumnName=newColumn.getNewColumnName();
			// The old name is read from the edit bean's own old-name field, not from oldColumn.
			String oldColumnName=newColumn.getOldColumnName();
			disp.setColumnName(getChangeDisp(oldColumnName, newColumnName));//获取字段名改动前后的明细
			String oldType=getTypeDisp(oldColumn.getTypeName(), oldColumn.getColumnSize(), oldColumn.getDecimalDigits(), visibleColumnSizePattern);
			String newType=getTypeDisp(newColumn.getTypeName(), newColumn.getColumnSize(), newColumn.getDecimalDigits(), visibleColumnSizePattern);
			disp.setType(getChangeDisp(oldType,newType).toUpperCase());//获取字段类型改动前后的明细
			boolean oldPk=oldColumn.isPrimaryKey();
			boolean newPk=newColumn.isPrimaryKey();
			// Worked cases: false then true gives "false->true"; true both times gives "true";
			// false both times leaves the field unset.
			if(oldPk!=newPk)
			{
				//设置主键改动前后的明细
				disp.setIsPrimaryKey(oldPk+"->"+newPk);
			}else {
				if(newPk)//改动前后都是主键时，显示true
				{
					disp.setIsPrimaryKey(newPk+"");
				}
			}
			// A column that is a primary key after the edit skips the not-null comparison, so its
			// not-null field stays unset.
			if(!newPk)//如果改动后是主键，则不必处理非空情况，默认是true
			{
				boolean oldNotNull=oldColumn.isNotNull();
				boolean newNotNull=newColumn.isNotNull();
				if(oldNotNull!=newNotNull)
				{
					//设置非空属性改动前后的明细
					disp.setNotNull(oldNotNull+"->"+newNotNull);
				}else {
					if(newNotNull)//非空时显示true
					{
						disp.setNotNull(newNotNull+"");
					}
				}
			}
			//设置唯一属性改动前后的明细
			boolean oldUniqueKey=oldColumn.isUniqueKey();
			boolean newUniqueKey=newColumn.isUnique();
			if(oldUniqueKey!=newUniqueKey)
			{
				disp.setUnique(oldUniqueKey+"->"+newUniqueKey);
			}else {
				if(newUniqueKey)//存在唯一属性时，显示true
				{
					disp.setUnique(newUniqueKey+"");
				}
			}
		}else if(oldColumn!=null&&newColumn==null)//DEL字段
		{
			disp.setColumnName(oldColumn.getColumnName());
			String oldType=getTypeDisp(oldColumn.getTypeName(), oldColumn.getColumnSize(), oldColumn.getDecimalDigits(), visibleColumnSizePattern);
			// The deleted and added branches set the type without the upper-casing the edited
			// branch applies, and set no not-null or unique flags.
			disp.setType(oldType);
			disp.setIsPrimaryKey(oldColumn.isPrimaryKey()+"");
		}else if(oldColumn==null&&newColumn!=null)//ADD字段
		{
			disp.setColumnName(newColumn.getNewColumnName());
			String newType=getTypeDisp(newColumn.getTypeName(), newColumn.getColumnSize(), newColumn.getDecimalDigits(), visibleColumnSizePattern);
			disp.setType(newType);
			disp.setIsPrimaryKey(newColumn.isPrimaryKey()+"");
		}
		return disp;
	}
	private static String getTypeDisp(String typeName,int columnSize,int decimalDigits,String visibleColumnSizePattern)
	{
		// Only NUMBER with size 22 and no decimals becomes INTEGER; NUMBER with 22 and 2 takes the
		// general path instead.
		if(typeName.toUpperCase().equals("NUMBER")&&columnSize==22&&decimalDigits==0)
		{
			return "INTEGER";
		}else {
			String typeDisp=typeName;
			if(typeName.toUpperCase().matches(visibleColumnSizePattern)&&columnSize>0)
			{
				typeDisp+="("+columnSize;
				if(decimalDigits>0)
					typeDisp+=","+decimalDigits;
				typeDisp+=")";
			}
			return typeDisp;
		}
	}
	//格式化变化的内容，如a->b表示由a变为b；忽略大小写相同时只返回原值
	public static String getChangeDisp(String oldText,String newText)
	{
		// The comparison trims and ignores case, so " id " against "ID" returns " id " unchanged,
		// while "int" against "bigint" gives "int->bigint".
		return oldText.trim().toUpperCase().equals(newText.trim().toUpperCase())?oldText:oldText+"->"+newText;
	}
}
