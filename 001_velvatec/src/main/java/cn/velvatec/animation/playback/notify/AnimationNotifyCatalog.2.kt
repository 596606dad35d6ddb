package cn.velvatec.animation.playback.notify
