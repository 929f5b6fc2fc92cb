package com.example.evplayv1.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, each registered under a fixed key.
object `ComposableSingletons$VoiceControlContentKt` {

    /**
     * Each key passed to composableLambdaInstance must stay unique and unchanged, since Compose
     * uses it as the lambda's group identity. These two take RowScope first, so they fit
     * row-content slots.
     */
    internal val lambda_1: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(975825268, false, `ComposableSingletons$VoiceControlContentKt$1`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal val lambda_2: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1368604395, false, `ComposableSingletons$VoiceControlContentKt$2`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    /**
     * No receiver here: only Composer and the Int flags, matching plain composable content
     * parameters.
     */
    internal val lambda_3: (Composer, Int) -> Unit =
        composableLambdaInstance(-1367619180, false, `ComposableSingletons$VoiceControlContentKt$3`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_4: (Composer, Int) -> Unit =
        composableLambdaInstance(688181113, false, `ComposableSingletons$VoiceControlContentKt$4`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_5: (Composer, Int) -> Unit =
        composableLambdaInstance(-1236094672, false, `ComposableSingletons$VoiceControlContentKt$5`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_6: (Composer, Int) -> Unit =
        composableLambdaInstance(2123505584, false, `ComposableSingletons$VoiceControlContentKt$6`.INSTANCE) as (Composer, Int) -> Unit

    internal val lambda_7: (Composer, Int) -> Unit =
        composableLambdaInstance(-269586521, false, `ComposableSingletons$VoiceControlContentKt$7`.INSTANCE) as (Composer, Int) -> Unit
}
