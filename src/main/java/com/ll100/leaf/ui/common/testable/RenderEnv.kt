package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.FormulaCache

/**
 * What rendering content needs: the activity the views live in and its formula cache.
 */
class RenderEnv(val context: BaseActivity, val formulaCache: FormulaCache)
