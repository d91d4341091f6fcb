// Stand-ins for Compose foundation interactions (Interaction, Press/Hover/Focus/Drag); plain classes, compared by identity.
package unnamed

interface sh3
interface kf6 : sh3
class if6(@JvmField val a: Long) : kf6
class jf6(val a: if6) : kf6
class hf6(val a: if6) : kf6
class b63 : sh3
class c63(val a: b63) : sh3
class qq2 : sh3
class rq2(val a: qq2) : sh3
class s22 : sh3
class t22(val a: s22) : sh3
class r22(val a: s22) : sh3
