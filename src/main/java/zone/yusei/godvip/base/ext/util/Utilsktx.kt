/*
 * Small extension helpers for flows, ViewModel creation, countdown timers, layout params, unit
 * conversion and click throttling. Each helper stands alone and none keeps shared state, so they
 * can be called in any order. The flow helpers only catch exceptions thrown upstream of where they
 * are placed.
 */
package zone.yusei.godvip.base.ext.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider

import com.darket.dexun.wifi.IlIILLlLLLIiiLiIiILIILILiiiiLLILIilIIiLI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.Flow

/**
 * Only exceptions from upstream of this call reach bloc, and the flow then completes without
 * emitting more.
 */
fun <T> Flow<T>.catchError(bloc: (Throwable) -> Unit): Flow<T> {
    return this.catch { bloc(it) }
}

@Throws(Exception::class)
fun <T : AndroidViewModel> Fragment.createAndroidVM(
    name: Class<T>
): T {
    // The Activity is needed only for its Application, and the lookup fails while the fragment is
    // not attached.
    val activity = activity ?: throw Exception(IlIILLlLLLIiiLiIiILIILILiiiiLLILIilIIiLI.iILIIilIILiLilLILiiiIllLLLIiIIiLIIILIlli(byteArrayOf(), byteArrayOf())) // 确保Activity不为空
    // The fragment's own store is used, so the ViewModel lives as long as the fragment, not the
    // activity.
    return ViewModelProvider(
        viewModelStore, ViewModelProvider.AndroidViewModelFactory
            .getInstance(activity.application)
    ).get(name)
}

/**
 * 启动一个每隔1000毫秒倒数一次的计时，从total倒数到0，共回调 total + 1 次onTick，结束后回调onFinish
 * eg: countDownCoroutines(10, { tick ->
 *  print(tick)
 * }, {
 *  print("finish")
 * }, lifecycleScope)
 *
 */
fun countDownCoroutines(
    total: Int,
    onTick: (Int) -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope = GlobalScope
): Job {
    return flow {
        // do while循环
        var count = total
        // With a negative total nothing is emitted, but onCompletion still runs onFinish.
        if (count < 0) return@flow
        do {
            // For total 2 this emits 2, 1, 0, giving three ticks, and the delay after 0 puts
            // onFinish about a second after the last tick.
            emit(count--)
            delay(1000)
        } while (count >= 0)
    }.flowOn(Dispatchers.Default)//指定在Default线程执行
        .onCompletion {//全部执行完毕后调用
            // onCompletion also fires on cancellation or error, so onFinish runs when the scope is
            // cancelled early.
            onFinish.invoke()
        }.onEach {//每次emit后执行
            onTick.invoke(it)
        }.flowOn(Dispatchers.Main)//指定接下来在主线程执行
        .launchIn(scope)

}

/**
 * 以父布局参数为首选返回子布局的LayoutParam类型参数，返回值应为null或等于参数宽高值的LayoutParam
 */
fun View.generateLayoutParams(
    width: Int,
    height: Int,
    function: ((width: Int, height: Int) -> ViewGroup.LayoutParams?)? = null
): ViewGroup.LayoutParams? =
    when {
        // The subclasses must be checked before plain ViewGroup, because they would otherwise
        // match that branch.
        parent is LinearLayout -> LinearLayout.LayoutParams(width, height)
        parent is RelativeLayout -> RelativeLayout.LayoutParams(width, height)
        parent is FrameLayout -> FrameLayout.LayoutParams(width, height)
        parent is ConstraintLayout -> ConstraintLayout.LayoutParams(width, height)
        // function is used only when the parent is not a ViewGroup, such as null before the view
        // is attached.
        parent is ViewGroup -> ViewGroup.LayoutParams(width, height)
        else -> function?.invoke(width, height)
    }

/**
 * TypedValue转换到PX单位
 */
val Float.dp get() = TypedValue
    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
/**
 * Uses the system display metrics, and toInt truncates: with density 1.5, 3.dp gives 4.5, which
 * becomes 4.
 */
val Int.dp get() = this.toFloat().dp.toInt()

val Float.sp get() = TypedValue
    .applyDimension(TypedValue.COMPLEX_UNIT_SP, this, Resources.getSystem().displayMetrics)
val Int.sp get() = this.toFloat().sp.toInt()

/**
 * 这个函数是 [Flow] 的扩展函数，函数内部忽略流中的异常，只处理正常发出的数据
 *
 * 下面是该函数的用法，以及只处理流、不处理异常的等价写法
 * eg: failLogin(user)
 *      .flowOn(Dispatchers.IO)//发送数据
 *      .onStart{ isLoading = true }                  //启动流之前
 *      .onEach{ userBase = user }                   //每次流到结果时
 *      .onCompletion{ isLoading = false }          //完成后
 *      .next{
 *                                                  //处理流数据
 *     }
 *
 *     failLogin(user)
 *       .flowOn(Dispatchers.IO)                    //发送数据
 *       .onStart{ isLoading = true }              //启动流之前
 *       .onEach{ userBase = user }               //每次流到结果时
 *       .onCompletion{ isLoading = false }      //完成后
 *       .catch{}                              //无处理的异常
 *       .collect{
 *                                             //正常流处理
 *     }
 *
 */
suspend fun <T> Flow<T>.next(bloc: suspend (T) -> Unit) =
    this.catch {  }.collect {
        // An exception thrown by bloc is downstream of catch, so it is not swallowed.
        bloc.invoke(it)
    }



fun View.setThrottleListener(delayMillis: Long = 1000, onClick: () -> Unit) {
    // 点击后在delayMillis毫秒内不再响应点击
    val throttleClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Taps are refused while the view is not clickable, and the posted runnable turns it
            // back on after delayMillis.
            this@setThrottleListener.isClickable = false
            onClick.invoke()
            this@setThrottleListener.postDelayed({
                this@setThrottleListener.isClickable = true
            }, delayMillis)
        }
    }
    setOnClickListener(throttleClickListener)
}


/**
 * This is scoped to the activity's own store, so fragments that pass the same activity store share
 * the instance.
 */
fun <T : AndroidViewModel> AppCompatActivity.createAndroidVM(name: Class<T>): T =
    ViewModelProvider(
        viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    ).get(name)
