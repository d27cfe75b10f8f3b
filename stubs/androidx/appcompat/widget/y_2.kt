// Stand-in for the obfuscated androidx.appcompat.widget.y_2, whose posted task does nothing.
package androidx.appcompat.widget

class y_2
