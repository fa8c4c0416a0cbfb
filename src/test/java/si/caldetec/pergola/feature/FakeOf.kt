package si.caldetec.pergola.feature

import java.lang.reflect.Proxy

/**
 * A [T] that answers each call by its JVM method name (property `x` is `getX`) from [answers],
 * given the call's arguments; any other call fails the test. A suspend function answers at once.
 */
inline fun <reified T : Any> fakeOf(vararg answers: Pair<String, (List<Any?>) -> Any?>): T {
    val byName = answers.toMap()
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        val answer = byName[method.name]
        when {
            answer != null -> answer(args?.toList().orEmpty())
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> proxy === args?.get(0)
            method.name == "toString" -> "fake ${T::class.simpleName}"
            else -> throw AssertionError("unexpected call ${T::class.simpleName}.${method.name}")
        }
    } as T
}
