package cn.lordario.kilo.jetbrains.composer.tools
