package world.iskra.common.data.util

import org.apache.commons.text.StringSubstitutor

object ILogUtils {
    // Substitutes placeholders written as #{key} with the matching values from params.
    fun replace(template: String, params: Map<String, Any>): String {
        // Keys absent from params stay as literal #{key} text in the result.
        return StringSubstitutor.replace(template, params, "#{", "}")
    }
}
