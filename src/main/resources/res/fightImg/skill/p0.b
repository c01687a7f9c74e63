width:32
height:48
offsetX:0
offsetY:0
actions:1
action0:0,1,2,3,0,1,2,3,0,1,2,3
