/*
 * Converts BigFraction values to and from JSON, keeping them exact instead of going through
 * floating point.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.apache.commons.math3.fraction.BigFraction
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Exact fractions: reads "1/3" as well as decimals ("0.25" gives 1/4); writes "n/d", or a whole
 * number when the denominator is 1.
 */
class BigFractionJsonAdapter : JsonSerializer<BigFraction>, JsonDeserializer<BigFraction> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BigFraction {
    // Spaces are removed so that "1 / 3" parses like "1/3".
    val text = json.asString.replace(" ", "")
    val parts = text.split("/")
    if (parts.size == 2) {
      // A part that is not an integer, such as "1.5/2", throws, and so does a zero denominator.
      return BigFraction(BigInteger(parts[0]), BigInteger(parts[1]))
    }
    val decimal = BigDecimal(text)
    // A scale of zero or less means a whole number; "1E+3" has scale -3 and becomes 1000.
    if (decimal.scale() <= 0) {
      return BigFraction(decimal.toBigInteger())
    }
    // For "0.25" the unscaled value is 25 and the scale is 2, so the fraction is 25/100, which
    // reduces to 1/4.
    return BigFraction(decimal.unscaledValue(), BigInteger.TEN.pow(decimal.scale()))
  }

  override fun serialize(src: BigFraction, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    if (src.denominator == BigInteger.ONE) {
      // A whole number is written as a JSON number, not as a string.
      return JsonPrimitive(src.numerator)
    }
    return JsonPrimitive("${src.numerator}/${src.denominator}")
  }
}
