/*
 * Orders destination fields for the mapping grid by a chain of rules, where the first non-zero
 * result wins. Fields of the same parent entity are compared first, and in the header organization
 * fields lead, then bill type fields. Header fields come before entry fields, and fields of
 * different entries follow their top-level entry's order in the main entity. Sub-entry fields
 * follow entry fields, and the field ordinal is the last resort. The main entity type given to the
 * constructor is used to look up entry positions.
 */
package kd.tmc.fcs.formplugin.risk;

import java.util.Comparator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.OrgProp;

/**
 * 字段排名比较器：
 *     1. 可以保证父元素在子元素的前面
 *     2. 主表字段在分录字段前面
 *     3. 结构相同，反之按照字段在实体中的顺序排序
 */
class FieldSeqComparator implements Comparator<IDataEntityProperty>{

	private MainEntityType mainType;
	

	public FieldSeqComparator(MainEntityType mainType) {
		this.mainType = mainType;
	}

	@Override
	public int compare(IDataEntityProperty o1, IDataEntityProperty o2) {
		
		IDataEntityType p1 = o1.getParent();
		IDataEntityType p2 = o2.getParent();
		
		int result;
		// 先判断父类型的关系
		result = this.compareSameParent(p1, o1, p2, o2);
		if (result != 0) {
			return result;
		}
		
		// 主表的先排前面
		result = this.comparHead(p1, o1, p2, o2);
		if (result != 0) {
			return result;
		}
		
		// 定义到前面的排前面
		result = this.compareEntry(p1, o1, p2, o2);
		if (result != 0) {
			return result;
		}
		
		// 子分录类型的排后面
		result = this.compareSubEntry(p1, o1, p2, o2);
		if (result != 0) {
			return result;
		}
		
		// 按照字段顺序排序
		return o1.getOrdinal() - o2.getOrdinal();
	}
	
	/**
	 * 先判断它父实体关系是否一致，获取它所属的实体，并判断它们是否一致
	 * @param p1  属性所属父实体1
	 * @param o1  属性1
	 * @param p2  属性所属父实体2
	 * @param o2  属性2
	 * @return	  父实体不一致时返回0
	 */
	private int compareSameParent(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2) {
		// 父实体不一致时交由后续规则比较
		if (!StringUtils.equalsIgnoreCase(p1.getName(), p2.getName())) {
			return 0;
		}
		// 如果是主表的，组织字段放在最前面，其次是单据类型
		if (p1 instanceof MainEntityType && p2 instanceof MainEntityType) {
			if(o1 instanceof OrgProp && !(o2 instanceof OrgProp)) {
				return -1;
			}
			if(!(o1 instanceof OrgProp) && o2 instanceof OrgProp) {
				return 1;
			}
			if(o1 instanceof BillTypeProp && !(o2 instanceof BillTypeProp)) {
				return -1;
			}
			if( !(o1 instanceof BillTypeProp) && o2 instanceof BillTypeProp) {
				return 1;
			}
		}
		// Example: two header text fields with ordinals 4 and 7 give -3, so the first sorts
		// earlier.
		int result = o1.getOrdinal() - o2.getOrdinal();
		if (result != 0) {
			return result;
		}
		return -1;
	}
	
	private int comparHead(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2) {
		//主表的先排前面
		if (p1 instanceof MainEntityType && !(p2 instanceof MainEntityType)) {
			return -1;
		}
		if (!(p1 instanceof MainEntityType) && p2 instanceof MainEntityType) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * 找到字段所属的顶层分录，按分录在主实体中的顺序比较
	 * @param p1    属性所属父实体1
	 * @param o1    属性1
	 * @param p2    属性所属父实体2
	 * @param o2	属性2
	 * @return
	 */
	private int compareEntry(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2) {
		IDataEntityType e1 = p1;
		IDataEntityType e2 = p2;
		// Each loop climbs from the field's parent to the entity directly under the main entity,
		// which is its top-level entry. A field in a sub-entry of an entry at ordinal 2 sorts
		// before a field of an entry at ordinal 5.
		while(!(e1.getParent() instanceof MainEntityType)) {
			e1 = e1.getParent();
		}
		while(!(e2.getParent() instanceof MainEntityType)) {
			e2 = e2.getParent();
		}
		
		// 比较分录类型顺序
		IDataEntityProperty ep1 = mainType.findProperty(e1.getName());
		IDataEntityProperty ep2 = mainType.findProperty(e2.getName());
		return ep1.getOrdinal() - ep2.getOrdinal();
	}
	
	/**
	 * 子分录字段排在分录字段后面，否则按父实体在主实体中的顺序比较
	 * @param p1  属性所属父实体1
	 * @param o1  属性1
	 * @param p2  属性所属父实体2
	 * @param o2  属性2
	 * @return
	 */
	private int compareSubEntry(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2) {
		// Applies when both fields share a top-level entry but have different parents. An entry
		// field precedes a sub-entry field, and two sub-entries compare by their own ordinals in
		// the main entity.
		if (p1 instanceof SubEntryType && !(p2 instanceof SubEntryType)) {
			return 1;
		}
		if (!(p1 instanceof SubEntryType) && p2 instanceof SubEntryType) {
			return -1;
		}
		IDataEntityProperty ep1 = mainType.findProperty(p1.getName());
		IDataEntityProperty ep2 = mainType.findProperty(p2.getName());
		return ep1.getOrdinal() - ep2.getOrdinal();
	}
}
