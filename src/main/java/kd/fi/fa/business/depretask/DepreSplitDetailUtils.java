/*
 * Reads the depreciation split scheme for an org and depreciation use and turns its
 * comma-separated dimension list into validated field names. When there is no scheme or no fields,
 * it falls back to asset category.
 */
package kd.fi.fa.business.depretask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;

/**
 * 折旧拆分明细：拆分方案（按哪些维度汇总折旧）
 */
public class DepreSplitDetailUtils {

    /** 没有拆分方案时按资产类别汇总 */
    private static final String DEFAULT_DIM_FIELD = "assetcat";

    /**
     * 组织、折旧用途的拆分方案；没有时为 null
     */
    public static DynamicObject priproGet(long orgId, long depreUseId) {
        // The result is null when no scheme matches, and parsedepreScheme accepts null.
        return QueryServiceHelper.queryOne("fa_depresplitscheme", "id, dimfields",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    }

    /**
     * 方案的汇总维度字段（逗号分隔）；没有方案时为资产类别。维度须是拆分明细的维度字段。
     */
    public static List<String> parsedepreScheme(DynamicObject depreSchema) {
        // A null scheme and a blank dimfields value both lead to the default.
        String dimFields = depreSchema == null ? null : depreSchema.getString("dimfields");
        if (StringUtils.isBlank(dimFields)) {
            return new ArrayList<>(Arrays.asList(DEFAULT_DIM_FIELD));
        }
        List<String> fields = new ArrayList<>();
        Set<String> known = FaDepreUtil.getDimFieldMap().keySet();
        for (String field : dimFields.split(",")) {
            // Names are trimmed, so "a, b" gives "a" and "b". Duplicates are kept, and a single
            // unknown name aborts the whole parse with an error naming it.
            String name = field.trim();
            if (!known.contains(name)) {
                throw new KDBizException(String.format(ResManager.loadKDString("折旧拆分方案的维度[%s]不存在。",
                        "DepreSplitDetailUtils_0", "fi-fa-business"), name));
            }
            fields.add(name);
        }
        return fields;
    }
}
