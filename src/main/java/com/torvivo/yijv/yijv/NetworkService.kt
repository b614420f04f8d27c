/*
 * Supplies lists of WidgetData quote entries through one shared, lazily created NetworkService.
 * fetchQuotes and fetchQuotesSync both return the built-in list from getFallbackData, one through
 * a callback and one as a return value; neither sends a request. parseWidgetResponse turns a JSON
 * body into a Result, mapping a bad code, an empty data list or any exception to its own
 * NetworkError. The constructor is private, so callers must go through getInstance.
 */
package com.torvivo.yijv.yijv

import android.util.Log
import com.google.gson.Gson

/**
 * 网络请求服务
 * 单例模式，支持UI线程和Worker异步线程调用
 */
class NetworkService private constructor() {
    /**
     * One Gson mapper is held per instance and reused by parseWidgetResponse, so none is built per
     * call.
     */
    private val gson = Gson()
    private val baseURLString: String = "http://203.0.113.10:8000/widget_data"

    /**
     * 网络请求结果封装
     */
    sealed class Result<out T> {
        /**
         * Success carries the decoded payload, for example the list of entries from a good
         * response.
         */
        data class Success<T>(val data: T) : Result<T>()
        /**
         * Failure is typed with Nothing, and T is declared out, so one Failure fits any Result
         * type, such as Result<List<WidgetData>>.
         */
        data class Failure(val error: NetworkError) : Result<Nothing>()
    }

    /**
     * 异步请求 (Callback模式)
     * 用于：UI线程刷新组件
     */
    fun fetchQuotes(completion: (List<WidgetData>) -> Unit) {
        Log.e("NetworkService", "执行异步请求（UI线程）")
        // 直接返回本地Fallback数据
        val widgets = getFallbackData()
        // The callback runs on the calling thread before fetchQuotes returns, so code after the
        // call already sees its effects.
        completion(widgets)
    }

    /**
     * 同步请求 (阻塞模式)
     * 用于：小米Worker后台数据更新
     */
    fun fetchQuotesSync(): List<WidgetData> = try {
        Log.e("NetworkService", "小米Worker：执行同步请求")
        getFallbackData()
    } catch (e: Exception) {
        Log.e("NetworkService", "小米同步请求异常: ${e.message}")
        getFallbackData()
    }

    /**
     * JSON解析（Result模式）
     */
    private fun parseWidgetResponse(json: String): Result<List<WidgetData>> = try {
        // Gson fills a WidgetResponse from the body; malformed JSON throws here and ends in the
        // catch branch as PARSING_FAILED.
        val response = gson.fromJson(json, WidgetResponse::class.java)

        // 业务错误判断
        if (response.code != 200) {
            Log.e("NetworkService", "接口错误: ${response.msg}")
            Result.Failure(NetworkError.API_ERROR)
        } else if (response.data.isEmpty()) {
            Result.Failure(NetworkError.EMPTY_DATA)
        } else {
            // Only a 200 code with at least one entry reaches Success, and the decoded list is
            // passed on as it stands.
            Result.Success(response.data)
        }
    } catch (e: Exception) {
        // Every exception in the block, not only JSON syntax errors, is logged and reported as
        // PARSING_FAILED.
        Log.e("NetworkService", "解析失败: ${e.message}")
        Result.Failure(NetworkError.PARSING_FAILED)
    }

    /**
     * 本地Fallback数据（70条名人语录）
     */
    fun getFallbackData(): List<WidgetData> {
        // A new list is built on each call, with ids 1 through 70 in order. Background keys run
        // from bg1 to bg5, and unattributed lines leave the author blank. Some texts appear twice
        // under different ids and backgrounds, for example ids 5 and 49.
        return listOf(
            WidgetData(1, "纵有千古，横有八荒；前途似海，来日方长。", "梁启超", "bg1"),
            WidgetData(2, "答案在路上，自由在风里，风吹哪页读哪页。", "", "bg2"),
            WidgetData(3, "你若盛开，清风自来。", "王维", "bg3"),
            WidgetData(4, "生活是属于每个人自己的感受，不属于任何别人的看法。", "余华", "bg4"),
            WidgetData(5, "行为就是答案，所以我从来不问为什么。", "", "bg5"),
            WidgetData(6, "我们要先接受矛盾是常态，矛盾的事或矛盾的人，都不必一味地指责。", "蔡康永", "bg1"),
            WidgetData(7, "沉默是一种美德，但我觉得在喜欢的人面前便是懦弱。", "泰戈尔", "bg1"),
            WidgetData(8, "我的心是旷野的鸟，在你的眼睛里找到了它的天空。", "泰戈尔", "bg2"),
            WidgetData(9, "人生是螺旋上升的，此刻的「绕远路」可能正通往更好的方向。", "尼采", "bg1"),
            WidgetData(10, "在平凡的生活中，我们终将找到属于自己的光芒。", "理微尘", "bg2"),
            WidgetData(11, "真正的价值，不在于外在的光鲜，而在于内心的丰富。", "理微尘", "bg1"),
            WidgetData(12, "花只是你微不足道的点缀，不开花也没关系，你不必做一朵花。", "理微尘", "bg2"),
            WidgetData(13, "时雨及芒种，四野皆插秧。 家家麦饭美，处处菱歌长。", "时雨", "bg1"),
            WidgetData(14, "生命的钟表，不能一味地往前拨，要习惯自己是生活的迟到者。", "迟子建", "bg2"),
            WidgetData(15, "人生之旅，不在于走得有多快，而在于走得有多诚。", "", "bg3"),
            WidgetData(16, "星星的沉没只对我们眼睛而言，它们自己并不知道。", "", "bg4"),
            WidgetData(17, "爱意如同永久的苦楚和指责，呼唤着我，让我无法忘怀。", "赫尔曼·黑塞", "bg5"),
            WidgetData(18, "时间永远是旁观者，所有的过程和结果，都需要我们自己承担。", "李牧春", "bg5"),
            WidgetData(19, "世界上的事情最好是一笑了之，不必用眼泪去冲洗。", "", "bg4"),
            WidgetData(20, "把眼下的事处理好，是为未来做准备的最好方式。", "乔·卡巴金", "bg1"),
            WidgetData(21, "世界上只有一种英雄主义，就是看清生活的真相之后依然热爱生活。", "罗曼·罗兰", "bg2"),
            WidgetData(22, "燕子不归春事晚，一汀烟雨杏花寒。", "", "bg1"),
            WidgetData(23, "望远处的是风景，看近处的才是人生。", "杨绛", "bg2"),
            WidgetData(24, "一地鸡毛，不需人知。岁月静好，且自从容。", "杨绛", "bg3"),
            WidgetData(25, "人生本来就是一种广义的艺术，每个人的生命史就是他自己的作品。", "朱自清", "bg1"),
            WidgetData(26, "爱是没有界限的，如果我能拥抱一切，那拥抱得笨拙又有什么关系。", "阿贝尔·加缪", "bg2"),
            WidgetData(27, "人生实如钟摆，在痛苦与倦怠之间摆动。", "叔本华", "bg3"),
            WidgetData(28, "所谓完美的文章并不存在，就像完美的绝望不存在一样。", "村上春树", "bg4"),
            WidgetData(29, "但凡值得一做的事情，自有值得去做甚至做过头的价值。", "村上春树", "bg1"),
            WidgetData(30, "不愿随波逐流，但是一味的逆流而上也许只是徒劳的让自己疲惫。", "村上春树", "bg2"),
            WidgetData(31, "生活本身就是一个最美的童话。", "安徒生", "bg1"),
            WidgetData(32, "人心险于山川，难于知天。", "庄子", "bg2"),
            WidgetData(33, "人生实在奇妙，如果你坚持只要最好的，往往都能如愿。", "毛姆", "bg5"),
            WidgetData(34, "等待也是种信念，海的爱太深，时间太浅 。", "海明威", "bg4"),
            WidgetData(35, "时光煮雨，岁月缝花，这烟火人间，事事遗憾，事事也值得。", "杨绛", "bg1"),
            WidgetData(36, "再微小的光也是光，再平凡的人也有他的高光时刻。", "康辉", "bg2"),
            WidgetData(37, "任何一个梦想，都有不被打击，不被嘲笑的权利。", "撒贝宁", "bg1"),
            WidgetData(38, "照着月亮瞄准，总比照着树梢瞄准，打得高", "游本昌", "bg2"),
            WidgetData(39, "天上那么多星星，你还没有找到你的那颗，不要紧，再找。", "游本昌", "bg5"),
            WidgetData(40, "生活的诗意或许在你看过的风景、读过的书、听过的歌里。", "", "bg4"),
            WidgetData(41, "在艺术中，或慢或快、或从容或急促，完全是由自己定义的", "", "bg4"),
            WidgetData(42, "我曾经心中执剑的少年，此刻也混迹于市井之间。", "朱炫", "bg1"),
            WidgetData(43, "人生碌碌，竞短论长，却不道荣枯有数，得失难量。", "沈复", "bg2"),
            WidgetData(44, "友谊是两颗心真诚相待，而不是一颗心对另一颗心的敲打。", "鲁迅", "bg1"),
            WidgetData(45, "人生之旅，不在于走得有多快，而在于走得有多诚。", "", "bg2"),
            WidgetData(46, "烟火人间，各有遗憾，今天比昨天好，就是希望。", "", "bg3"),
            WidgetData(47, "世界上50%矛盾来自于：不会好好说话。", "", "bg1"),
            WidgetData(48, "有些风景入眼就是美丽，有些烦恼放下就是释怀。", "", "bg2"),
            WidgetData(49, "行为就是答案，所以我从来不问为什么。", "", "bg3"),
            WidgetData(50, "一切发生皆有利于我，一切风雨磨难，都是为了自我成全。", "", "bg4"),
            WidgetData(51, "生活是不容易的，随着年龄增长也逐渐变得越来越现实。", "", "bg1"),
            WidgetData(52, "注定不能万事如意的人生，祝你一帆风顺，不如祝你乘风破浪。", "", "bg2"),
            WidgetData(53, "释怀，归根结底，其实就是一种发自内心的接受。", "", "bg3"),
            WidgetData(54, "每天朝气蓬勃，没有烦恼，活得稀里糊涂，但是快快乐乐", "", "bg4"),
            WidgetData(55, "抓不住这世间的美好，只能装作万事顺遂的模样。", "", "bg5"),
            WidgetData(56, "像夜空的星云一样，你散发着整个宇宙的光芒。", "", "bg1"),
            WidgetData(57, "岁月深长，万物有期，愿努力生活的人，各有各的风雨灿烂。", "", "bg2"),
            WidgetData(58, "用自己喜欢的方式，给生活染上想要的色彩。", "", "bg1"),
            WidgetData(59, "忠于自己，热爱生活。保持热爱，奔赴山海。", "", "bg2"),
            WidgetData(60, "把节奏放慢，生活也是，爱也是。", "", "bg3"),
            WidgetData(61, "一生很短，不过晨暮与春秋；", "", "bg4"),
            WidgetData(62, "一生所求，不过平安与自由。", "", "bg4"),
            WidgetData(63, "爱人如养花，最好的花匠一定是我自己。", "", "bg1"),
            WidgetData(64, "每一次的相遇都是命中注定，都是宇宙间的一种安排。", "", "bg2"),
            WidgetData(65, "且看远方星闪，掩过所有路险艰难。", "", "bg1"),
            WidgetData(66, "生活总会给你答案，但不会马上把一切告诉你。", "", "bg5"),
            WidgetData(67, "不一定非要光芒万丈，但求永不停下前进的脚步。", "", "bg3"),
            WidgetData(68, "做个正能量的自己，你也会成为别人的光。", "", "bg1"),
            WidgetData(69, "风有风的自由，我有我的追求。", "", "bg2"),
            WidgetData(70, "对钟爱的世界道一句晚安，日月星辰，山水风光。", "", "bg5")
        )
    }

    companion object {
        /**
         * Volatile makes the write to instance visible across threads, so the unlocked first read
         * in getInstance sees the finished object.
         */
        @Volatile
        private var instance: NetworkService? = null

        /**
         * This uses double-checked locking. The fast path returns an existing instance without
         * taking the lock. If threads A and B both read null, A enters the lock and creates the
         * instance. B then enters, finds it set on the second check, and returns A's object, so
         * only one NetworkService is ever constructed.
         */
        fun getInstance(): NetworkService = instance ?: synchronized(this) {
            instance ?: NetworkService().also { instance = it }
        }
    }
}
