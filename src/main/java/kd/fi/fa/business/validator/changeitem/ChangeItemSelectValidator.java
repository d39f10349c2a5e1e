/*
 * Decides whether a change item affects depreciation. Both strings come from the passed item: the
 * topic must match the financial card entity, and the number must appear in ChangeBillStrategy's
 * depreciation field set.
 */
package kd.fi.fa.business.validator.changeitem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.depreciation.ChangeBillStrategy;

/**
 * 变更项目选择校验
 */
public class ChangeItemSelectValidator {

    /**
     * 是否折旧变更项目：主题为财务卡片，且编码是影响折旧的字段
     *
     * @param changeItem 变更项目（id, number, topic）
     */
    public static boolean isDepreChangeItem(DynamicObject changeItem) {
        return "fa_card_fin".equals(changeItem.getString("topic"))
                && ChangeBillStrategy.getDepreFieldSet().contains(changeItem.getString("number"));
    }
}
