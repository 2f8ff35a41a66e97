// Stand-in for the rd platform's lux reflection helper (com.jetbrains.rd.platform.codeWithMe.lux.util).
package com.jetbrains.rd.platform.codeWithMe.lux.util

/** Sets the field [name] declared by the object's class or one of its superclasses. */
fun Any.setField(name: String, value: Any?) {
  var type: Class<*>? = javaClass
  while (type != null) {
    val field = type.declaredFields.firstOrNull { it.name == name }
    if (field != null) {
      field.isAccessible = true
      field.set(this, value)
      return
    }
    type = type.superclass
  }
  throw NoSuchFieldException("${javaClass.name}.$name")
}
