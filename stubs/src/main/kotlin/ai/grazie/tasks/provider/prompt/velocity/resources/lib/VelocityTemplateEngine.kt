// Replacement for outside code: renders a library's templates with Apache Velocity.
package ai.grazie.tasks.provider.prompt.velocity.resources.lib

import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityParameterException
import ai.grazie.tasks.provider.prompt.velocity.resources.utils.VelocityParamsWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import org.apache.velocity.runtime.RuntimeConstants
import org.apache.velocity.util.introspection.AbstractChainableUberspector
import org.apache.velocity.util.introspection.Info
import org.apache.velocity.util.introspection.UberspectImpl
import org.apache.velocity.util.introspection.VelMethod
import org.apache.velocity.util.introspection.VelPropertyGet
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.bufferedReader

class VelocityTemplateEngine private constructor(private val root: Path, private val engine: VelocityEngine) {
    /** Renders the template at [path] (relative to the library root); stops once the calling coroutine is cancelled. */
    suspend fun render(path: String, vars: Map<String, Any?>): String {
        val context = CancellableContext(vars, currentCoroutineContext().job)
        val writer = StringWriter()
        root.resolve(path).bufferedReader().use { engine.evaluate(context, writer, path, it) }
        return writer.toString()
    }

    // Every variable read and loop step checks the job, so a timeout ends even an endless loop.
    private class CancellableContext(vars: Map<String, Any?>, private val job: Job) : VelocityContext(HashMap(vars)) {
        override fun internalGet(key: String?): Any? = job.ensureActive().let { super.internalGet(key) }
        override fun internalPut(key: String?, value: Any?): Any? = job.ensureActive().let { super.internalPut(key, value) }
    }

    /** Turns an error of a [VelocityParamsWrapper]'s method or property into a [VelocityParameterException]. */
    class ParamsWrapperUberspector : AbstractChainableUberspector() {
        override fun getMethod(obj: Any?, methodName: String?, args: Array<out Any?>?, info: Info?): VelMethod? =
            inner.getMethod(obj, methodName, args, info)?.let { m -> if (obj !is VelocityParamsWrapper) m else object : VelMethod by m {
                override fun invoke(o: Any?, params: Array<out Any?>?): Any? = rethrow { m.invoke(o, params) }
            } }

        override fun getPropertyGet(obj: Any?, identifier: String?, info: Info?): VelPropertyGet? =
            inner.getPropertyGet(obj, identifier, info)?.let { g -> if (obj !is VelocityParamsWrapper) g else object : VelPropertyGet by g {
                override fun invoke(o: Any?): Any? = rethrow { g.invoke(o) }
            } }

        private inline fun rethrow(call: () -> Any?): Any? = try {
            call()
        } catch (e: InvocationTargetException) {
            throw VelocityParameterException(e.targetException.message ?: e.targetException.toString(), e.targetException)
        }
    }

    companion object {
        fun create(rootUri: URI, enableTracing: Boolean, configure: VelocityEngine.() -> Unit): VelocityTemplateEngine =
            VelocityTemplateEngine(Paths.get(rootUri), VelocityEngine().apply {
                setProperty(RuntimeConstants.RUNTIME_LOG_TRACK_LOCATION, enableTracing)
                setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, "${UberspectImpl::class.java.name},${ParamsWrapperUberspector::class.java.name}")
                configure()
                init()
            })
    }
}
